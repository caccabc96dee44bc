package ch.newvoice.mobicall.log;

/**
 * The older logging facade, as its callers use it: every message goes on to L (logcat and the log
 * file); stop() ends the writing to the log file.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        L.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        L.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        L.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        L.e(tag, msg);
    }

    public static void stop() {
        L.fileLogger = null;
    }
}
