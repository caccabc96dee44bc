/*
 * Pairs a coordinate with an integer floor level so positions inside a building can be compared
 * and measured. Two locations are equal only when both the coordinate and the level match. The
 * distance between two locations adds a per-level cost on top of the coordinate distance.
 */
package com.brinovo.android.backspin.common.model.position;

import java.io.Serializable;

public class IndoorLocation implements Serializable {

    private LatLng mLatLng;
    private int mLevel;

    public IndoorLocation(final LatLng latLng, final int level) {
        mLatLng = latLng;
        mLevel = level;
    }

    public IndoorLocation(final double latitude, final double longitude, final int level) {
        mLatLng = new LatLng(latitude, longitude);
        mLevel = level;
    }

    @Override
    public boolean equals(final Object o) {
        if ((o == null) || !(o instanceof IndoorLocation)) {
            return false;
        }
        IndoorLocation otherLocation = (IndoorLocation) o;
        // Coordinate comparison goes through LatLng.equals, which compares latitude and longitude
        // with ==.
        return mLatLng.equals(otherLocation.mLatLng) && mLevel == otherLocation.mLevel;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 maps -0.0 to 0.0, so coordinates that compare equal hash alike.
        int result = Double.valueOf(mLatLng.getLatitude() + 0.0).hashCode();
        result = 31 * result + Double.valueOf(mLatLng.getLongitude() + 0.0).hashCode();
        result = 31 * result + mLevel;
        return result;
    }

    public double getDistanceTo(final IndoorLocation otherLocation) {
        // Reads the other location's fields directly, so a null argument throws
        // NullPointerException.
        return getDistanceTo(otherLocation.mLatLng, otherLocation.mLevel);
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public double getLatitude() {
        return mLatLng.getLatitude();
    }

    public int getLevel() {
        return mLevel;
    }

    public double getLongitude() {
        return mLatLng.getLongitude();
    }

    @Override
    public String toString() {
        return "IndoorLocation{" +
                "LatLng=" + mLatLng +
                ", Level=" + mLevel +
                '}';
    }

    public double getDistanceTo(final LatLng latLng, final int level) {
        double distance = mLatLng.distanceTo(latLng);
        // each level in between adds a fixed penalty
        if (mLevel != level) {
            // Example: points 5 apart on levels 1 and 4 give 5 + 3.0 * 3 = 14, while points on the
            // same level add nothing.
            distance += 3.0 * Math.abs(mLevel - level);
        }
        return distance;
    }
}
