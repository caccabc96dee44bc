/*
 * Extends a coordinate pair with a mutable altitude; equals and hashCode are inherited, so
 * altitude plays no part in comparison.
 */
package com.brinovo.android.backspin.common.model.position;

public class LatLng3D extends LatLng {

    private double mAltitude;

    public LatLng3D(final LatLng latLng, final double altitude) {
        // Copies only the two coordinates from the given pair.
        this(latLng.getLatitude(), latLng.getLongitude(), altitude);
    }

    public LatLng3D(final double latitude, final double longitude, final double altitude) {
        super(latitude, longitude);
        mAltitude = altitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(final double altitude) {
        mAltitude = altitude;
    }
}
