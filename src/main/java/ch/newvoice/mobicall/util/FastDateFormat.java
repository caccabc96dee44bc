/*
 * Caches one instance per pattern in a concurrent map. Each instance holds a ThreadLocal that
 * builds a SimpleDateFormat for the default locale on a thread's first use, so threads never share
 * a formatter.
 */
package ch.newvoice.mobicall.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A date format that may be shared between threads: one SimpleDateFormat per thread and pattern.
 */
public class FastDateFormat {

    private static final ConcurrentHashMap<String, FastDateFormat> INSTANCES = new ConcurrentHashMap<>();

    private final ThreadLocal<SimpleDateFormat> format;

    private FastDateFormat(final String pattern) {
        format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern, Locale.getDefault()));
    }

    public static FastDateFormat getInstance(String pattern) {
        // computeIfAbsent creates at most one instance per pattern, even when threads race.
        return INSTANCES.computeIfAbsent(pattern, FastDateFormat::new);
    }

    public String format(Date date) {
        return format.get().format(date);
    }

    public String format(long millis) {
        return format(new Date(millis));
    }
}
