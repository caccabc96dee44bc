/*
 * String helpers: hex encoding and SHA-1 hashing, padding and length checks, file-name filtering,
 * reading a stream to text, and splitting around a case-insensitive delimiter into a Truncated
 * pair. Builder collects key/value pairs and formats them on toString. Failures in hashing and
 * reading are printed rather than thrown.
 */
package com.brinovo.android.backspin.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringUtil {

    /**
     * Upper-case digits indexed by nibble value, so encoded output is upper case.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and encodes as "FF".
            int value = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[value >>> 4];
            hexChars[i * 2 + 1] = hexArray[value & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Returns 0 for an empty list; a null element throws.
     */
    public static int getLengthOfLongestStringInList(List<String> strings) {
        int currentMax = 0;

        for (int i = 0; i < strings.size(); i++) {
            if (strings.get(i).length() > currentMax) {
                currentMax = strings.get(i).length();
            }
        }

        return currentMax;
    }

    /**
     * Adds totalLength spaces, alternating end then start: "ab" with 3 becomes " ab  ", so the end
     * gets the extra space when the count is odd.
     */
    public static String getStringWithSpacesOnBothSides(String content, int totalLength) {
        for (int j = 0; j < totalLength; j++) {
            if (j % 2 == 0) {
                content += " ";
            } else {
                content = " " + content;
            }
        }

        return content;
    }

    /**
     * Returns 40 upper-case hex characters, or null if hashing fails.
     */
    public static String hashSha1(String content) {
        String result = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] data = content.getBytes("UTF-8");
            digest.update(data, 0, data.length);
            result = bytesToHex(digest.digest());
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isNullOrEmpty(String string) {
        // Whitespace-only strings count as empty.
        return string == null || string.trim().isEmpty();
    }

    /**
     * Accepts anything Double.parseDouble does, including "NaN", "1e5" and surrounding whitespace;
     * a null argument throws rather than returning false.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    public static String makeValidFileName(String filename) {
        // Keeps only ASCII letters, digits, parentheses and square brackets, so "a b.txt" becomes
        // "abtxt".
        return filename.replaceAll("[^A-Za-z0-9()\\[\\]]", "");
    }

    /**
     * Reads until read returns -1 and closes the reader in all cases; any failure is printed and
     * the text read so far is returned.
     */
    public static String slurp(final InputStream inputStream, final int bufferSize, final String charsetName) {
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        try {
            final Reader in = new InputStreamReader(inputStream, charsetName);
            try {
                for (; ; ) {
                    int rsz = in.read(buffer, 0, buffer.length);
                    if (rsz < 0) {
                        break;
                    }
                    out.append(buffer, 0, rsz);
                }
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out.toString();
    }

    public static String slurpUtf8(InputStream inputStream) {
        return slurp(inputStream, 512, "UTF-8");
    }

    /**
     * Splits at the last case-insensitive match; by default the delimiter starts Cut, with
     * delimiterFirst it stays at the end of Result: "a/b/c" and "/" give Result "a/b", Cut "/c";
     * no match returns the whole content with an empty Cut.
     */
    public static Truncated truncateEnd(String content, String delimiter, boolean delimiterFirst) {
        String result = content;
        String cut = "";
        int pos = content.toLowerCase().lastIndexOf(delimiter.toLowerCase());

        if (pos >= 0) {
            if (delimiterFirst) {
                pos += delimiter.length();
            }

            cut = content.substring(pos);
            result = content.substring(0, pos);
        }

        return new Truncated(result, cut);
    }

    /**
     * Splits at the first case-insensitive match; by default the delimiter ends Cut, with
     * delimiterFirst it starts Result: "a/b/c" and "/" give Cut "a/", Result "b/c".
     */
    public static Truncated truncateStart(String content, String delimiter, boolean delimiterFirst) {
        String result = content;
        String cut = "";
        int pos = content.toLowerCase().indexOf(delimiter.toLowerCase());

        if (pos >= 0) {
            if (!delimiterFirst) {
                pos += delimiter.length();
            }

            cut = content.substring(0, pos);
            result = content.substring(pos);
        }

        return new Truncated(result, cut);
    }

    public static Truncated truncateEnd(String content, String delimiter) {
        return truncateEnd(content, delimiter, false);
    }

    public static Truncated truncateStart(String content, String delimiter) {
        return truncateStart(content, delimiter, false);
    }

    public static class Truncated {

        /**
         * The part that was not cut.
         */
        public final String Result;

        /**
         * Everything that was cut.
         */
        public final String Cut;

        public Truncated(String result, String cut) {
            Result = result;
            Cut = cut;
        }
    }

    public static class Builder {
        /**
         * Backed by a HashMap, so toString's entry order is unspecified and adding a key again
         * replaces its value.
         */
        private Map<String, Object> mValues = new HashMap<String, Object>();
        private String mValueSeparator = ", ";
        private String mKeyValueSeparator = ": ";

        public Builder add(String key, Object value) {
            this.mValues.put(key, value);
            return this;
        }

        public Builder separateKeyValuePairWith(String separator) {
            this.mKeyValueSeparator = separator;
            return this;
        }

        public Builder separateWith(String separator) {
            this.mValueSeparator = separator;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            for (Iterator<Map.Entry<String, Object>> it = this.mValues.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> item = it.next();
                result.append(item.getKey());
                result.append(this.mKeyValueSeparator);
                result.append(item.getValue());
                // The value separator goes only between entries, never after the last.
                if (it.hasNext()) {
                    result.append(this.mValueSeparator);
                }
            }
            return result.toString();
        }
    }
}
