package ch.newvoice.mobicall.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The older logging facade: each call goes to L. Stack traces printed to out are logged line by
 * line at error level; stop() ends the writing to the log file.
 */
public class Log {
    public static final PrintStream out = new PrintStream(new ByteArrayOutputStream() {
        @Override
        public synchronized void flush() {
            for (String line : toString().split("\n")) {
                if (!line.trim().isEmpty()) L.e(L.DEFAULT_TAG, line);
            }
            reset();
        }
    }, true);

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
