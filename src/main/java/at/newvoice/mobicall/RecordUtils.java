/*
 * Small static helpers around records: deleting a file and logging a failure, checking whether
 * text fits US-ASCII, ordering objects by MSGRecord priority, and mapping numeric open-task states
 * to short status codes. The only shared state is one ASCII encoder, guarded by the synchronized
 * check.
 */
package at.newvoice.mobicall;

import android.util.Log;

import at.newvoice.mobicall.records.MSGRecord;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class RecordUtils {

    /**
     * CharsetEncoder keeps internal state and is not thread-safe, so this single instance is only
     * used inside the synchronized isPureAscii.
     */
    private static final CharsetEncoder asciiEncoder =
            Charset.forName("US-ASCII").newEncoder();

    private RecordUtils() {}

    /**
     * Deletes a file on disk
     *
     * @param file the file to delete
     */
    public static void deleteFile(File file) {
        // File.delete reports failure by returning false rather than throwing, so a file that
        // cannot be removed is only logged; a null file throws.
        if (!file.delete()) {
            Log.e("MLIB", "Could not remove " + file.getAbsolutePath());
        }
    }

    /**
     * check if a string has non asc chars in it..
     */
    public static synchronized boolean isPureAscii(String v) {
        // Reset clears state left by any earlier call before the whole string is tested.
        asciiEncoder.reset();
        return asciiEncoder.canEncode(v);
    }

    /**
     * compares priority of o1 and o2 based on their class
     */
    public static int priorityCompareHelper(Object o1, Object o2) {
        // Anything that is not an MSGRecord, including null, keeps the priority text -1.
        String o1IdS = "-1";
        String o2IdS = "-1";
        if (o1 instanceof MSGRecord) {
            MSGRecord dr1 = (MSGRecord) o1;
            o1IdS = "" + dr1.getPrio();
        }
        if (o2 instanceof MSGRecord) {
            MSGRecord dr2 = (MSGRecord) o2;
            o2IdS = "" + dr2.getPrio();
        }

        // sort by id
        if (o1IdS.equalsIgnoreCase(o2IdS)) {
            return 0;
        }
        // The checks run through priorities 1 to 9 and then 0. The first value in that order that
        // either side holds decides, and the side holding it compares greater. For example, prio 1
        // against prio 3 returns 1, and prio 3 against prio 1 returns -1.
        if (o1IdS.equalsIgnoreCase("1")) {
            // o1 is important and o2 is not
            return 1;
        }

        if (o2IdS.equalsIgnoreCase("1")) {
            // o2 is important and o1 is not
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("2")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("2")) {
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("3")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("3")) {
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("4")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("4")) {
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("5")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("5")) {
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("6")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("6")) {
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("7")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("7")) {
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("8")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("8")) {
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("9")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("9")) {
            return -1;
        }

        if (o1IdS.equalsIgnoreCase("0")) {
            return 1;
        }
        if (o2IdS.equalsIgnoreCase("0")) {
            return -1;
        }

        // Reached only when neither value is a single digit, such as -1 or 10. Plain string order
        // then applies, so -1 against 10 is negative because the minus sign sorts before the digit
        // 1.
        return o1IdS.compareTo(o2IdS);
    }

    /**
     * Returns the status type string for a given opentask status.
     */
    public static String getStatusTypeFromOpenTaskStatus(int status) {
        // Status values without a case, such as 0, 1 or 9, keep the default RE. Codes are
        // case-sensitive: 4 gives c and 5 gives C.
        String statusType = "RE";
        switch (status) {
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
            default:
                break;
        }
        return statusType;
    }

}
