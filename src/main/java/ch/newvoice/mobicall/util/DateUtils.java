package ch.newvoice.mobicall.util;

import java.util.Calendar;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * The current year, e.g. for the copyright line.
     */
    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
