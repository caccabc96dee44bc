/*
 * Adds type parameter T and the LoadableObjectReference contract to ObjectReferenceImpl, passing
 * both constructor forms straight through.
 */
package com.brinovo.android.backspin.common.model;

public abstract class LoadableObjectReferenceImpl<T>
        extends ObjectReferenceImpl
        implements LoadableObjectReference<T> {

    public LoadableObjectReferenceImpl(String discriminator, String publicId) {
        super(discriminator, publicId);
    }

    public LoadableObjectReferenceImpl(String objectIdentity) {
        super(objectIdentity);
    }
}
