package com.brinovo.android.backspin.common.utils.collection;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;

/**
 * Small helpers over collections.
 */
public class CollectionUtil {

    /**
     * Adds the items of source that match to target and returns target.
     */
    public static <T, C extends Collection<T>> C where(Collection<T> source, C target, Finder<T> finder) {
        for (T item : source) {
            if (finder.match(item)) {
                target.add(item);
            }
        }
        return target;
    }

    /**
     * The first item that matches, or null.
     */
    public static <T> T find(Collection<T> source, Finder<T> finder) {
        for (T item : source) {
            if (finder.match(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The last item, or null for an empty list.
     */
    public static <T> T last(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Class<T> type, Collection<? extends T> items) {
        return items.toArray((T[]) Array.newInstance(type, items.size()));
    }

    public static double average(double... values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return values.length == 0 ? 0 : sum / values.length;
    }
}
