/*
 * Holds one latitude and longitude pair read from JSON, belonging to a NotificationLocation, and
 * also exposes it as a LatLng. The parent link and the LatLng are transient, so neither is
 * serialized.
 */
package com.brinovo.android.backspin.common.model.notification;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.google.gson.annotations.SerializedName;

public class NotificationLocationGeoPoint extends BaseEntity {

    /**
     * Deprecated, but still read from and written to the "id" key.
     */
    @Deprecated
    @SerializedName("id")
    private int id;

    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    private transient LatLng mLatLng;
    private transient NotificationLocation mParent;

    public NotificationLocationGeoPoint() {
        // required
    }

    public NotificationLocationGeoPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Deprecated
    public int getId() {
        return id;
    }

    /**
     * Built on the first call from the coordinates and reused afterwards. Later changes to the
     * coordinates would not reach it, and this class offers no setters for them.
     */
    public LatLng getLatLng() {
        if (mLatLng == null) {
            mLatLng = new LatLng(mLatitude, mLongitude);
        }
        return mLatLng;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setParent(final NotificationLocation parent) {
        mParent = parent;
    }
}
