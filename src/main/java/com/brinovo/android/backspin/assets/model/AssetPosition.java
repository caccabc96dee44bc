/*
 * Records where an asset was seen: latitude, longitude, level number, accuracy, timestamp and
 * links to the zones it lay in, each mapped to a JSON key. It also has transient links to the
 * Asset and to resolved Zone objects, which serialization skips. LatLng and IndoorLocation views
 * are built lazily from the raw coordinates and then cached. Calling setAsset stores the asset
 * and, through fillFrom, overwrites this position's id, scope, modification time and type with the
 * asset's values. After that, equals and hashCode treat the position by the asset's id.
 */
package com.brinovo.android.backspin.assets.model;

import android.support.annotation.StringDef;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AssetPosition extends AssetsModel {

    public static final String TYPE = "AssetPosition";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({AssetPosition.ObjectType, AssetPosition.ObjectId, AssetPosition.Latitude, AssetPosition.Longitude, AssetPosition.LevelNumber,
            AssetPosition.Accuracy, AssetPosition.Timestamp, AssetPosition.Zones})
    public @interface Properties {
    }

    public static final String ObjectType = "objectType";
    @SerializedName(ObjectType)
    private String mObjectType;

    public static final String ObjectId = "objectId";
    @SerializedName(ObjectId)
    private String mAssetId;

    public static final String Latitude = "latitude";
    @SerializedName(Latitude)
    private double mLatitude;

    public static final String Longitude = "longitude";
    @SerializedName(Longitude)
    private double mLongitude;

    public static final String LevelNumber = "levelNumber";
    @SerializedName(LevelNumber)
    private int mLevelNumber;

    public static final String Accuracy = "accuracy";
    @SerializedName(Accuracy)
    private double mAccuracy;

    public static final String Timestamp = "timestamp";
    @SerializedName(Timestamp)
    private String mTimestamp;

    public static final String Zones = "zones";
    /**
     * Starts empty, but the full constructor may replace it with the caller's collection or with
     * null; getZoneLinks turns null back into an empty list.
     */
    @SerializedName(Zones)
    private Collection<AssetPositionZoneLink> mZoneLinks = new ArrayList<>();

    private transient Asset mAsset;
    private transient IndoorLocation mIndoorLocation;
    private transient LatLng mLatLng;
    /**
     * Transient, so it starts empty after every construction and receives no JSON data; getZones
     * hands out this list itself.
     */
    private transient List<Zone> mZones = new ArrayList<>();

    public double getAccuracy() {
        return mAccuracy;
    }

    public Asset getAsset() {
        return mAsset;
    }

    public String getAssetId() {
        return mAssetId;
    }

    /**
     * Built once on first call from the cached LatLng and the level number; the coordinate fields
     * are only assigned at construction, so the cached values stay consistent with them.
     */
    public IndoorLocation getIndoorLocation() {
        if (mIndoorLocation == null) {
            mIndoorLocation = new IndoorLocation(getLatLng(), mLevelNumber);
        }
        return mIndoorLocation;
    }

    public LatLng getLatLng() {
        if (mLatLng == null) {
            mLatLng = new LatLng(mLatitude, mLongitude);
        }
        return mLatLng;
    }

    public int getLevelNumber() {
        return mLevelNumber;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public Collection<AssetPositionZoneLink> getZoneLinks() {
        if (mZoneLinks == null) {
            mZoneLinks = new ArrayList<>();
        }
        return mZoneLinks;
    }

    public List<Zone> getZones() {
        return mZones;
    }

    /**
     * After this call getId returns the asset's id, getType returns "AssetPosition", and scope and
     * modification time match the asset's; a null asset throws inside fillFrom.
     */
    public void setAsset(Asset asset) {
        mAsset = asset;
        this.fillFrom(asset, TYPE);
    }

    public AssetPosition() {
    }

    /**
     * The zones collection is stored as given, not copied, so the caller's later changes to it
     * show through getZoneLinks.
     */
    public AssetPosition(String objectType,
                         String objectId,
                         double latitude,
                         double longitude,
                         int levelNumber,
                         double accuracy,
                         String timestamp,
                         Collection<AssetPositionZoneLink> zones) {
        this();
        mObjectType = objectType;
        mAssetId = objectId;
        mLatitude = latitude;
        mLongitude = longitude;
        mLevelNumber = levelNumber;
        mAccuracy = accuracy;
        mTimestamp = timestamp;
        mZoneLinks = zones;
    }
}
