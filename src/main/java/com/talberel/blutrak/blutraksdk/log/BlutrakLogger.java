/*
 * Writes a debug log line only while LogConfig.enabled is true; otherwise the message is dropped.
 */
package com.talberel.blutrak.blutraksdk.log;

import android.util.Log;

public class BlutrakLogger {

    public static void log(String label, String message) {
        if (LogConfig.enabled) {
            Log.d(label, message);
        }
    }
}
