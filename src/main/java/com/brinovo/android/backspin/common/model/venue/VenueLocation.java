package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseModel;
import com.brinovo.android.backspin.common.model.navigation.Level;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.MapUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Gson model of one location in a venue. Its polygon and typed points are deserialized as-is,
 * while the derived values (lat/lngs, area, indoor location) are computed lazily on first access
 * and then kept.
 */
public class VenueLocation extends BaseModel {

    @SerializedName("levelNumber")
    private int mLevelNumber;

    @SerializedName("indoor")
    private boolean mIndoor;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("name")
    private String mName;

    @SerializedName("polygon")
    private Collection<VenueLocationGeoPoint> mGeoPoints;

    @SerializedName("typedGeoPoints")
    private Collection<TypedGeoPoint> mTypedGeoPoints;

    /**
     * Transient, so Gson neither writes nor reads it. It is built on demand by
     * getIndoorLocation().
     */
    private transient IndoorLocation mIndoorLocation;

    private Level mLevel;

    /**
     * Transient. It is only set through setParentVenue(), never by deserialization.
     */
    private transient Venue mParentVenue;

    private List<LatLng> mLatLngs;

    private Double mArea;

    public VenueLocation() {
        // Do nothing.
    }

    public VenueLocation(final int id, final String modifiedAt, final int levelNumber, final boolean indoor, final String description, final String name, final Collection<VenueLocationGeoPoint> geoPoints, final Collection<TypedGeoPoint> typedGeoPoints) {
        // The no-arg constructor does nothing, so the collections below start out null and are
        // created by their getters.
        this();

        this.id = id;
        this.modifiedAt = modifiedAt;
        mLevelNumber = levelNumber;
        mIndoor = indoor;
        mDescription = description;
        mName = name;

        // The getters create the collections if needed. geoPoints and typedGeoPoints must not be
        // null, because addAll(null) throws.
        getGeoPoints().addAll(geoPoints);
        getTypedGeoPoints().addAll(typedGeoPoints);
    }

    /**
     * Built once from the polygon points and cached. Points added to the polygon afterwards are
     * not reflected.
     */
    private List<LatLng> getLatLngs() {
        if (mLatLngs == null) {
            mLatLngs = new ArrayList<>();

            for (VenueLocationGeoPoint geoPoint : getGeoPoints()) {
                mLatLngs.add(geoPoint.getLatLng());
            }
        }

        return mLatLngs;
    }

    public double getArea() {
        // A null Double marks "not computed yet", so the area is calculated only on the first
        // call.
        if (mArea == null) {
            mArea = MapUtil.calculateArea(getLatLngs());
        }

        return mArea;
    }

    /**
     * Returns the center point of the polygon which makes up the venue location.
     *
     * The center point is represented as a typed GeoPoint with type center.
     * @return the center point.
     */
    public VenueLocationGeoPoint getCenter() {
        // Iterates over a copy of the typed points. The first point with category "center" wins.
        List<TypedGeoPoint> points = new LinkedList<>(getTypedGeoPoints());

        for (TypedGeoPoint point : points) {
            if ("center".equals(point.getPointCategory())) {
                return point.getGeoPoint();
            }
        }

        // Reached when no typed point has category "center".
        return null;
    }

    /**
     * The description of a room.
     *
     * @return The description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns every typed point with category "entrance", in collection order. The result is
     * empty, never null, when there are none.
     */
    public List<VenueLocationGeoPoint> getEntrances() {
        List<VenueLocationGeoPoint> entrances = new LinkedList<VenueLocationGeoPoint>();

        for (TypedGeoPoint point : getTypedGeoPoints()) {
            if ("entrance".equals(point.getPointCategory())) {
                entrances.add(point.getGeoPoint());
            }
        }
        return entrances;
    }

    /**
     * A group of GeoPoints that define a room location.
     *
     * @return A group of GeoPoints that define a room location.
     */
    public Collection<VenueLocationGeoPoint> getGeoPoints() {
        if (mGeoPoints == null) {
            mGeoPoints = new LinkedList<VenueLocationGeoPoint>();
        }

        return mGeoPoints;
    }

    public IndoorLocation getIndoorLocation() {
        // Computed once from the center point and the level number; null while the location has
        // no center point. Later changes to the center or level are not picked up.
        if (mIndoorLocation == null && getCenter() != null) {
            LatLng latLng = getCenter().getLatLng();
            mIndoorLocation = new IndoorLocation(latLng, mLevelNumber);
        }

        return mIndoorLocation;
    }

    public Level getLevel() {
        return mLevel;
    }

    public void setLevel(final Level level) {
        mLevel = level;
    }

    /**
     * A level or floor number of where the room is located in a venue.
     *
     * @return The level or floor number.
     */
    public int getLevelNumber() {
        return mLevelNumber;
    }

    /**
     * A name for the room.
     *
     * @return The name of the room.
     */
    public String getName() {
        return mName;
    }

    public Venue getParentVenue() {
        return mParentVenue;
    }

    public void setParentVenue(final Venue parentVenue) {
        mParentVenue = parentVenue;
    }

    /**
     * A GroupLocation can be a normal group of location points that describe the outer geofence of a room.
     * But it also can be extended by a category, that can be used to describe a center point or entrances.
     *
     * @return A GroupLocation can be a normal group of location points that describe the outer geofence of a room.
     */
    public Collection<TypedGeoPoint> getTypedGeoPoints() {
        if (mTypedGeoPoints == null) {
            mTypedGeoPoints = new LinkedList<TypedGeoPoint>();
        }

        return mTypedGeoPoints;
    }

    /**
     * Is True if the room is indoor and false if the room is outdoor.
     *
     * @return True if the room is indoor and false if the room is outdoor.
     */
    public boolean isIndoor() {
        return mIndoor;
    }
}
