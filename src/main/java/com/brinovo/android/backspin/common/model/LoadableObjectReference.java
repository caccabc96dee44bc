package com.brinovo.android.backspin.common.model;

/**
 * A reference whose object can be loaded.
 */
public interface LoadableObjectReference<T> extends ObjectReference {

    T load();
}
