package ch.newvoice.mobicall.log;

import java.util.Objects;

/**
 * Wraps one raw log line. Fields are cut out by fixed position on every call.
 */
class LogLine {

    private final String rawLogString;

    LogLine(String rawLogString) {
        this.rawLogString = rawLogString;
    }

    L.LogLevel logLevel() {
        // The single character at index 17 must be a LogLevel constant name, or valueOf throws.
        // Lines shorter than 18 characters throw in substring.
        return L.LogLevel.valueOf(rawLogString.substring(17, 18));
    }

    public String getDate() {
        if (rawLogString.length()>15) {
            return rawLogString.substring(0, 15);
        } else {
            return "?";
        }
    }

    public String getMessage() {
        // The message starts at index 19, so shorter lines throw.
        return rawLogString.substring(19);
    }

    /**
     * Compares raw text only; the adapter's selection set relies on this.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogLine logLine = (LogLine) o;
        return rawLogString.equals(logLine.rawLogString);
    }

    @Override public int hashCode() {
        return Objects.hash(rawLogString);
    }
}
