/*
 * Identifies an object by a discriminator and a public id, joined as "discriminator~publicId" in
 * its identity string. One constructor splits such a string, and getObjectIdentity rebuilds it.
 * equals and hashCode compare both parts, treating null as an ordinary value.
 */
package com.brinovo.android.backspin.common.model;

public class ObjectReferenceImpl
        implements ObjectReference {

    private final String discriminator;
    private final String publicId;

    // Parses an identity of the form "discriminator~publicId"
    public ObjectReferenceImpl(String objectIdentity) {
        // Needs at least one tilde: "Task~42" gives Task and 42. Text without a tilde leaves no
        // parts[1] and throws, and any part after a second tilde is dropped.
        final String parts[] = objectIdentity.split("~");
        discriminator = parts[0];
        publicId = parts[1];
    }

    public ObjectReferenceImpl(String discriminator, String publicId) {
        this.discriminator = discriminator;
        this.publicId = publicId;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null)
                || (getClass() != o.getClass())) {
            return false;
        }

        final ObjectReferenceImpl that = (ObjectReferenceImpl) o;

        if ((discriminator != null) ? (!discriminator.equals(that.discriminator)) : (that.discriminator != null)) {
            return false;
        }
        return (publicId != null) ? publicId.equals(that.publicId) : (that.publicId == null);
    }

    @Override
    public String getDiscriminator() {
        return discriminator;
    }

    @Override
    public String getObjectIdentity() {
        return discriminator + "~" + publicId;
    }

    @Override
    public String getPublicId() {
        return publicId;
    }

    @Override
    public int hashCode() {
        int result = (discriminator != null) ? discriminator.hashCode()
                                             : 0;
        result = (31 * result) + ((publicId != null) ? publicId.hashCode()
                                                     : 0);
        return result;
    }
}
