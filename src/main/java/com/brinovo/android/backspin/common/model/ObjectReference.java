package com.brinovo.android.backspin.common.model;

/**
 * Refers to a backend object by its identity "discriminator~publicId".
 */
public interface ObjectReference {

    String getDiscriminator();

    String getObjectIdentity();

    String getPublicId();
}
