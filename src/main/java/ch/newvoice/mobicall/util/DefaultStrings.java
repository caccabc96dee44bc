package ch.newvoice.mobicall.util;

import at.newvoice.mobicall.NApplication;

/**
 * Class that keeps track of default texts, which are replaced by string resources if they have not been set
 */
public class DefaultStrings {

    public static String DEFAULT_STRING_ACCEPT = "Read More";

    /**
     * CANCEL and NO share "Reject", so a value of "Reject" matches either default.
     */
    public static String DEFAULT_STRING_CANCEL = "Reject";

    public static String DEFAULT_STRING_YES = "Accept";

    public static String DEFAULT_STRING_NO = "Reject";

    /**
     * The resource text is used only on an exact, case-sensitive match with the default; a null
     * value throws NullPointerException.
     */
    public static String getCorrectResource(String value, String defaultStringValue, int resourceId) {
        if(value.equals(defaultStringValue)) {
            return NApplication.CONTEXT.getString(resourceId);
        } else {
            return value;
        }
    }
}
