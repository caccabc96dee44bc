/*
 * Holds one latitude and longitude vertex of a ZonePolygon and offers it as a LatLng created on
 * first request and cached. setZonePolygon takes the polygon's identity fields through fillFrom.
 * If setZone ran on the polygon first, a zone with id "z1" and scope 2 gives the corner id "z1",
 * scope 2 and type "ZonePolygonCorner".
 */
package com.brinovo.android.backspin.assets.model;

import android.support.annotation.StringDef;

import com.brinovo.android.backspin.common.model.position.LatLng;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("WeakerAccess")
public final class ZonePolygonCorner extends AssetsModel {

    public static final String TYPE = "ZonePolygonCorner";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ZonePolygonCorner.ZonePolygonId, ZonePolygonCorner.Latitude, ZonePolygonCorner.Longitude})
    public @interface Properties {
    }

    public static final String ZonePolygonId = "zonePolygonId";

    public static final String Latitude = "latitude";
    @SerializedName(Latitude)
    private double mLatitude;

    public static final String Longitude = "longitude";
    @SerializedName(Longitude)
    private double mLongitude;

    private transient ZonePolygon mZonePolygon;
    private transient LatLng mLatLng;

    /**
     * Built once from the coordinate fields, which nothing in this class changes after
     * construction, and reused on every later call.
     */
    public LatLng getLatLng() {
        if (mLatLng == null) {
            mLatLng = new LatLng(mLatitude, mLongitude);
        }
        return mLatLng;
    }

    public ZonePolygon getZonePolygon() {
        return mZonePolygon;
    }

    public void setZonePolygon(ZonePolygon zonePolygon) {
        mZonePolygon = zonePolygon;
        this.fillFrom(zonePolygon, TYPE);
    }

    public ZonePolygonCorner() {
    }

    public ZonePolygonCorner(double latitude, double longitude) {
        this();
        mLatitude = latitude;
        mLongitude = longitude;
    }
}
