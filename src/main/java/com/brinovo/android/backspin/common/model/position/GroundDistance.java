/*
 * Immutable value: both doubles are final and set once in the constructor with no range check, so
 * negative or NaN values pass through unchanged.
 */
package com.brinovo.android.backspin.common.model.position;

/**
 * The camera's distance over the ground and its altitude.
 */
public class GroundDistance {

    private final double mDistance;
    private final double mAltitude;

    public GroundDistance(final double distance, final double altitude) {
        mDistance = distance;
        mAltitude = altitude;
    }

    public double getDistance() {
        return mDistance;
    }

    public double getAltitude() {
        return mAltitude;
    }
}
