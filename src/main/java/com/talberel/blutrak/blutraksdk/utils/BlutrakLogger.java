/*
 * Gates Android debug logging behind the static enabled flag, which is off by default; log simply
 * forwards to debug.
 */
package com.talberel.blutrak.blutraksdk.utils;

import android.util.Log;

public class BlutrakLogger {

    public static boolean enabled = false;

    public static void debug(String label, String message) {
        if (enabled) {
            Log.d(label, message);
        }
    }

    public static void log(String label, String message) {
        debug(label, message);
    }
}
