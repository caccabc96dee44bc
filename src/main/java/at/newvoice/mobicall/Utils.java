/*
 * Static helpers: the day of month for a date, file deletion that logs a failure, an ASCII check,
 * and mapping of an open-task status number to a short status code. The private constructor keeps
 * the class from being instantiated.
 */
package at.newvoice.mobicall;

import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.Date;

public class Utils {
    /**
     * canEncode on this US-ASCII encoder is true only when every character is in the range 0 to
     * 127.
     */
    private static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

    private static final String TAG = "UTILS";

    private Utils() {
    }

    public static int getDayOfMonth(Date date) {
        // Calendar.getInstance uses the default time zone, so the same Date can give a different
        // day on devices in different zones.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static void deleteFile(File f) {
        // A failed delete is only logged; callers get no result or exception.
        if (!f.delete()) {
            Log.e("MLIB", "Could not remove " + f.getAbsolutePath());
        }
    }

    public static boolean isPureAscii(String v) {
        return asciiEncoder.canEncode(v);
    }


    /**
     * Codes 0 and 1 both give "RE", and any value outside 0 to 8, negatives included, also falls
     * back to "RE". Codes 4 and 5 differ only by case: "c" and "C".
     */
    public static String getStatusTypeFromOpenTaskStatus(int openTaskStatus) {
        String statusType = "RE";
        switch (openTaskStatus) {
            case 0:
                statusType = "RE";
                break;
            case 1:
                statusType = "RE";
                break;
            case 2:
                statusType = "O";
                break;
            case 3:
                statusType = "R";
                break;
            case 4:
                statusType = "c";
                break;
            case 5:
                statusType = "C";
                break;
            case 6:
                statusType = "S";
                break;
            case 7:
                statusType = "CON";
                break;
            case 8:
                statusType = "M";
                break;
        }

        return statusType;
    }
}
