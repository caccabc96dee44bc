package ch.newvoice.mobicall.util;

/**
 * The fix for the weakly seeded SecureRandom of Android 4.1 to 4.3 (API 16 to 18). Later versions seed
 * it properly, so there apply() has nothing to do; the app's minimum API is above 18.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    public static void apply() {
    }
}
