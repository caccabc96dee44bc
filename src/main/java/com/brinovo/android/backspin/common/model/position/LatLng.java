/*
 * A latitude/longitude pair that Gson maps from the latitude and longitude keys and that can be
 * written to and read from an Android Parcel. It has no setters. Distance, difference, bounds
 * checks and projection to a flat point all go through MapUtil. The projected point is computed on
 * first request and then cached.
 */
package com.brinovo.android.backspin.common.model.position;

import android.os.Parcel;

import com.brinovo.android.backspin.common.utils.MapUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LatLng implements Serializable {

    @SerializedName("latitude")
    private double mLatitude;
    @SerializedName("longitude")
    private double mLongitude;

    /**
     * Transient, so neither Java serialization nor Gson stores it; after deserialization it is
     * null until getPoint2D rebuilds it.
     */
    private transient Point mPoint2D;

    public LatLng(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public static LatLng fromParcel(Parcel source) {
        // Reads latitude first and longitude second, the same order toParcel writes them, so the
        // two methods must stay in step.
        return new LatLng(source.readDouble(), source.readDouble());
    }

    public double differenceTo(final LatLng latLng) {
        return MapUtil.differenceBetweenLatLng(this, latLng);
    }

    public double distanceTo(final LatLng latLng) {
        return MapUtil.distanceBetweenLatLng(this, latLng);
    }

    @Override
    public boolean equals(final Object o) {
        if ((o == null) || !(o instanceof LatLng)) {
            return false;
        }
        LatLng otherLatLng = (LatLng) o;
        // Exact == comparison: NaN never equals itself, while 0.0 and -0.0 compare equal, which
        // hashCode accounts for.
        return mLatitude == otherLatLng.mLatitude && mLongitude == otherLatLng.mLongitude;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so values that equals treats as equal hash alike.
        long latBits = Double.doubleToLongBits(mLatitude + 0.0d);
        long lngBits = Double.doubleToLongBits(mLongitude + 0.0d);
        return 31 * (int) (latBits ^ (latBits >>> 32)) + (int) (lngBits ^ (lngBits >>> 32));
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public Point getPoint2D() {
        if (mPoint2D == null) {
            mPoint2D = MapUtil.convertLatLngTo2D(this);
        }
        return mPoint2D;
    }

    public boolean isInBounds(double southLatitude, double southLongitude, double northLatitude, double northLongitude) {
        return MapUtil.isLatLngInBounds(this, southLatitude, southLongitude, northLatitude, northLongitude);
    }

    public boolean isValid() {
        return !(Double.isNaN(mLatitude) || Double.isNaN(mLongitude));
    }

    public void toParcel(Parcel dest) {
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
    }

    @Override
    public String toString() {
        return mLatitude + "-" + mLongitude;
    }
}
