package ch.newvoice.mobicall.util;

import android.content.Intent;
import android.os.Bundle;

import ch.newvoice.mobicall.log.L;

public class DevUtils {
    private DevUtils() {}

    /**
     * Logs action, data, categories and every extra through L.h; the intent must not be null.
     */
    public static void printIntentToLog(Intent intent) {
        L.h("Intent Details " + intent);
        L.h(". ACTION: " + intent.getAction());
        L.h(". DATA: " + intent.getDataString());
        L.h(". CATEGORIES: " + intent.getCategories());

        Bundle extras = intent.getExtras();
        L.h(". EXTRAS: " + extras);
        if (extras != null) {
            for (String key : extras.keySet()) {
                L.h(".. " + key + " -> " + extras.get(key));
            }
        }
    }

    /**
     * Hook for development-only code. In this build the given code is never run.
     *
     * @param doStuff code to run on development builds
     * @return always false
     */
    public static boolean devRun(Runnable doStuff) {
        // doStuff is ignored and never run.
        return false;
    }
}
