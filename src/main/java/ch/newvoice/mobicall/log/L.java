/*
 * Static logging facade. Each level method prefixes thread info when called off the main thread,
 * writes to Android's Log and, once init has run, appends the message to the FileLogger. Level H
 * appears in logcat as info but is kept as H in the file. An exception is file-logged with up to
 * 12 frames for it and for each cause. start installs a default handler that logs an uncaught
 * exception and then kills the process. getZippedBase64Log merges, zips and Base64-encodes the
 * file logs.
 */
package ch.newvoice.mobicall.log;

import android.app.Application;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import ch.newvoice.mobicall.util.FileUtils;

import java.io.File;

public class L {
    /**
     * Used by the overloads without a tag; the file log does not record tags at all.
     */
    public static final String DEFAULT_TAG = "MCALL";

    /**
     * Null until init runs; log() then skips file output, so earlier messages reach only logcat.
     */
    static FileLogger fileLogger;

    public static void init(Application app) {
        fileLogger = new FileLogger(app);
    }

    /**
     * Replaces the default uncaught-exception handler for all threads; calling it after init lets
     * a crash reach the file log.
     */
    public static void start() {
        Thread.setDefaultUncaughtExceptionHandler(L::handleUncaughtException);
    }

    /**
     * The constant's name is the letter written into each file line.
     */
    enum LogLevel {
        D,
        V,
        I,
        H,
        W,
        E
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        msg = prepareMessage(msg);
        Log.v(tag, msg);
        log(LogLevel.V, tag, msg);
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        msg = prepareMessage(msg);
        Log.d(tag, msg);
        log(LogLevel.D, tag, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        msg = prepareMessage(msg);
        Log.i(tag, msg);
        log(LogLevel.I, tag, msg);
    }

    public static void h(String msg) {
        h(DEFAULT_TAG, msg);
    }

    public static void h(String tag, String msg) {
        msg = prepareMessage(msg);
        Log.i(tag, msg);
        log(LogLevel.H, tag, msg);
    }

    public static void stackTraceH(String tag) {
        h(tag, "Trace:");
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Each frame becomes its own H entry prefixed "- " after a "Trace:" header, so a deep
        // stack adds many file lines.
        for (int i = 2; i < trace.length; ++i) {
            h(tag, "- " + trace[i]);
        }
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        msg = prepareMessage(msg);
        Log.w(tag, msg);
        log(LogLevel.W, tag, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(Throwable e) {
        // The message embeds e.toString(); the three-argument overload then logs the throwable
        // again with its frames and causes.
        e(DEFAULT_TAG, "Caught exception " + e, e);
    }

    public static void e(String tag, String msg) {
        msg = prepareMessage(msg);
        Log.e(tag, msg);
        log(LogLevel.E, tag, msg);
    }

    /**
     * Logcat gets msg plus the printStackTrace output. The file gets msg, the exception text, up
     * to 12 of its frames, then a "Caused by:" line and frames for each cause in turn.
     */
    public static void e(String tag, String msg, Throwable e) {
        msg = prepareMessage(msg);
        Log.e(tag, msg);

        e.printStackTrace();

        log(LogLevel.E, tag, msg);
        log(LogLevel.E, tag, e.toString());
        logStackTrace(tag, e);

        e = e.getCause();
        while (e != null) {
            log(LogLevel.E, tag, "Caused by: " + e);
            logStackTrace(tag, e);
            e = e.getCause();
        }
    }

    private static void logStackTrace(String tag, Throwable e) {
        if (e == null)
            return;

        StackTraceElement[] trace = e.getStackTrace();

        // Capped at 12 frames: a 40-frame trace writes its top 12 lines, and a throwable with no
        // frames writes none.
        int numLines = Math.min(12, trace.length);
        for (int i = 0; i < numLines; ++i)
            log(LogLevel.E, tag, trace[i].toString());
    }

    private static void log(LogLevel level, String tag, String msg) {
        // If file logging isn't yet initialized, return immediately.
        if (fileLogger == null)
            return;

        fileLogger.logToFile(level, msg);
    }

    private static String prepareMessage(String msg) {
        // Main-thread messages pass unprefixed, with null replaced by "<no message>". Other
        // threads get a "[name|id] " prefix, and a null message there becomes the text "null"
        // through string concatenation.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return msg != null ? msg : "<no message>";
        } else {
            return "[" + Thread.currentThread().getName() + "|" +
                    Thread.currentThread().getId() + "] " + msg;
        }
    }

    /**
     * The crash is logged before any kill call, so it is in the file before the process ends.
     */
    private static void handleUncaughtException(Thread thread, Throwable e) {
        e(DEFAULT_TAG, "### Application will exit with uncaught exception in thread " + thread.getName() + ": ", e);
        Process.killProcess(Process.myUid());
        Process.killProcess(Process.myPid());
        Process.killProcess(Process.myTid());
    }

    /**
     * Returns null if init never ran or zipping fails. The merged file is rebuilt, and the
     * StringBuilder, filled by FileUtils.zipFile, is then used as the zip's path. That zip is read
     * and Base64-encoded with flag 0 (DEFAULT, which wraps lines), then deleted. The string is
     * returned even if the deletion fails.
     */
    public static String getZippedBase64Log() {
        if (fileLogger == null)
            return null;

        StringBuilder toBeLoadetFile = new StringBuilder();

        if (FileUtils.zipFile(fileLogger.getMergedLogFile().getPath(), toBeLoadetFile)) {
            String base64 = Base64.encodeToString(FileUtils.convertFileToByteArray(toBeLoadetFile.toString()), 0);
            File logFile = new File(toBeLoadetFile.toString());
            if (logFile.exists()) {
                boolean deleted = logFile.delete();
                if (deleted) {
                    Log.i(DEFAULT_TAG, "Log File: " + toBeLoadetFile + " was deleted successfully!");
                } else {
                    Log.e(DEFAULT_TAG, "Log File: " + toBeLoadetFile + " failed to delete!");
                }
            } else {
                Log.e(DEFAULT_TAG, "Log File: " + toBeLoadetFile + " doesn't exist!");
            }
            return base64;
        } else {
            Log.e(DEFAULT_TAG, "Could not create log file: Zip failed.");
        }
        return null;
    }
}
