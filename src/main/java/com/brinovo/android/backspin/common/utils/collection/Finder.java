package com.brinovo.android.backspin.common.utils.collection;

/**
 * Tells whether an item is the one looked for.
 */
public interface Finder<T> {
    boolean match(T item);
}
