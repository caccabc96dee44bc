/*
 * A categorized geographic point of a venue location, such as its center or an entrance, read from
 * JSON together with its id and geo point. The owning VenueLocation is not part of the payload; it
 * is held in a transient field that stays null until setParentVenueLocation is called.
 */
package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.google.gson.annotations.SerializedName;

public class TypedGeoPoint extends BaseEntity {

    public static final String CATEGORY_CENTER = "center";
    public static final String CATEGORY_ENTRANCE = "entrance";

    @SerializedName("geoPoint")
    private VenueLocationGeoPoint mGeoPoint;

    @SerializedName("id")
    private int mId;

    @SerializedName("modifiedAt")
    @Deprecated
    private String mModifiedAt;

    private transient VenueLocation mParentVenueLocation;

    @SerializedName("pointCategory")
    private String mPointCategory;

    public TypedGeoPoint() {
    }

    /**
     * Leaves mId at 0 and mModifiedAt null; only the category and the geo point are set.
     */
    public TypedGeoPoint(String pointCategory, VenueLocationGeoPoint geoPoint) {
        mPointCategory = pointCategory;
        mGeoPoint = geoPoint;
    }

    public VenueLocationGeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    public int getId() {
        return mId;
    }

    @Deprecated
    public String getModifiedAt() {
        return mModifiedAt;
    }

    public VenueLocation getParentVenueLocation() {
        return mParentVenueLocation;
    }

    public String getPointCategory() {
        return mPointCategory;
    }

    public void setParentVenueLocation(VenueLocation venueLocation) {
        mParentVenueLocation = venueLocation;
    }
}
