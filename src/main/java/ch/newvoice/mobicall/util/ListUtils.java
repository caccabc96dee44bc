/*
 * Joins list elements into one string. Each element is turned into text by a StringRepresent, and
 * the single-argument form uses Object::toString.
 */
package ch.newvoice.mobicall.util;

import java.util.List;

public class ListUtils {

    /**
     * How an element shows in a joined string.
     */
    public interface StringRepresent<T> {
        String toStringRepresentation(T element);
    }

    public static <T> String joinToString(List<T> list) {
        return joinToString(list, Object::toString);
    }

    /**
     * Uses ", " as the separator, so [1, 2, 3] gives "1, 2, 3" and an empty list gives "".
     */
    public static <T> String joinToString(List<T> list, StringRepresent<T> represent) {
        return joinToString(list, represent, ", ");
    }

    public static <T> String joinToString(List<T> list, StringRepresent<T> represent, String separator) {
        if (list.isEmpty())
            return "";

        // Starting with the first element puts separators only between elements. With
        // Object::toString, a null element throws.
        StringBuilder sb = new StringBuilder(represent.toStringRepresentation(list.get(0)));

        for (int i = 1; i < list.size(); i++) {
            sb.append(separator);
            sb.append(represent.toStringRepresentation(list.get(i)));
        }

        return sb.toString();
    }
}
