/*
 * Static wrappers over Android Log under one tag, each dropping the message when LogConfig.enabled
 * is false.
 */
package raldatro.util;

import android.util.Log;

import com.talberel.blutrak.blutraksdk.log.LogConfig;

/**
 * Logging tool
 *
 *
 */
public final class RaldatroLogger {

    private static final String LOG_TAG = "Raldatro";

    /**
     * The private constructor keeps this all-static utility from being instantiated.
     */
    private RaldatroLogger() {

    }

    public static void d(String message) {
        if(LogConfig.enabled) {
            Log.d(LOG_TAG, message);
        }
    }

    public static void i(String message) {
        if(LogConfig.enabled) {
            Log.i(LOG_TAG, message);
        }
    }

    public static void e(String message) {
        if(LogConfig.enabled) {
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Passes the Throwable through so Log records its stack trace.
     */
    public static void e(String message, Throwable e) {
        if(LogConfig.enabled) {
            Log.e(LOG_TAG, message, e);
        }
    }
}
