package ch.newvoice.mobicall.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting and small string helpers shared by the screens, the log and the network code.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Cuts the text to at most maxLength characters, marking a cut with "...". Null stays null.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }

    /**
     * Date and time of the timestamp (milliseconds) in the device's date and time format.
     */
    public static String createDateTimeString(Context context, long timestamp) {
        Date date = new Date(timestamp);
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * A duration (milliseconds) in its largest whole unit: "42 s", "5 min", "3 h", "2 d".
     */
    public static String createTimeAgoString(long millis) {
        long seconds = Math.max(0, millis / 1000);
        if (seconds < 60) {
            return seconds + " s";
        }
        if (seconds < 3600) {
            return seconds / 60 + " min";
        }
        if (seconds < 86400) {
            return seconds / 3600 + " h";
        }
        return seconds / 86400 + " d";
    }

    /**
     * The timestamp (milliseconds) as "dd.MM.yyyy HH:mm:ss".
     */
    public static String timestampToString(long timestamp) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String secondsToTimeString(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * The text, or the default where the text is null.
     */
    public static String nonNullString(String text, String defaultText) {
        return text != null ? text : defaultText;
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * How often sub occurs in text, without overlaps; 0 for null or empty arguments.
     */
    public static int countMatches(String text, String sub) {
        if (text == null || sub == null || sub.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = text.indexOf(sub); i >= 0; i = text.indexOf(sub, i + sub.length())) {
            count++;
        }
        return count;
    }

    /**
     * The text with its first character in upper case.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
