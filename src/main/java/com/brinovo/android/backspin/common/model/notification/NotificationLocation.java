/*
 * Describes one notification zone, parsed by Gson, as a floor level number, a polygon of geo
 * points and a center point. The owning NotificationConfig is transient and set only through
 * setParent; neither constructor sets it.
 */
package com.brinovo.android.backspin.common.model.notification;

import com.brinovo.android.backspin.common.model.BaseModel;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.LinkedList;

public class NotificationLocation extends BaseModel {

    @SerializedName("levelNumber")
    private int mLevelNumber;

    @SerializedName("polygon")
    private Collection<NotificationLocationGeoPoint> mPolygon;

    @SerializedName("center")
    private NotificationLocationGeoPoint mCenter;

    private transient NotificationConfig mParent;

    public NotificationLocation() {
        // required
    }

    public NotificationLocation(
            int levelNumber,
            Collection<NotificationLocationGeoPoint> polygon,
            NotificationLocationGeoPoint center) {
        mLevelNumber = levelNumber;
        mPolygon = polygon;
        mCenter = center;
    }

    public NotificationLocationGeoPoint getCenter() {
        return mCenter;
    }

    public int getLevelNumber() {
        return mLevelNumber;
    }

    public NotificationConfig getParent() {
        return mParent;
    }

    /**
     * Replaces a null polygon (for example when the JSON lacked the key) with an empty LinkedList
     * and keeps it, so later calls return the same mutable collection.
     */
    public Collection<NotificationLocationGeoPoint> getPolygon() {
        if (mPolygon == null) {
            mPolygon = new LinkedList<>();
        }
        return mPolygon;
    }

    public void setParent(final NotificationConfig parent) {
        mParent = parent;
    }
}
