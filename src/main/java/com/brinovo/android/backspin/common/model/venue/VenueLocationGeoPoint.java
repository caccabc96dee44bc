/*
 * Holds one latitude and longitude point of a venue location polygon, filled by Gson from the
 * "latitude" and "longitude" keys. The back reference to the owning VenueLocation is transient, so
 * Gson never reads or writes it, and it stays null until setParentVenueLocation is called.
 */
package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.google.gson.annotations.SerializedName;

public class VenueLocationGeoPoint extends BaseEntity {

    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    // Do not use it explicitly.
    @Deprecated
    @SerializedName("id")
    private int id;

    private transient VenueLocation mParentVenueLocation;

    public VenueLocationGeoPoint() {
        // Do nothing.
    }

    public VenueLocationGeoPoint(final double latitude, final double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Deprecated
    public int getId() {
        return id;
    }

    /**
     * Builds a new LatLng on every call, so callers never share or change the stored coordinates
     * through it.
     */
    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public VenueLocation getParentVenueLocation() {
        return mParentVenueLocation;
    }

    public void setParentVenueLocation(VenueLocation parentVenueLocation) {
        mParentVenueLocation = parentVenueLocation;
    }
}
