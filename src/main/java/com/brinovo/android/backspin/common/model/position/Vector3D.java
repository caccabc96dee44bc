/*
 * Immutable: the three coordinates are final, set once by the constructor with no checks, and only
 * read back by the getters.
 */
package com.brinovo.android.backspin.common.model.position;

/**
 * A point or direction in three dimensions.
 */
public class Vector3D {

    private final double mX;
    private final double mY;
    private final double mZ;

    public Vector3D(final double x, final double y, final double z) {
        mX = x;
        mY = y;
        mZ = z;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public double getZ() {
        return mZ;
    }
}
