/*
 * Records one occurrence of an asset entering or leaving zones: the asset id, trigger, timestamp,
 * the AssetPosition at that moment and links to the zones involved. Like ZoneAlarm, it has
 * transient slots for the resolved Asset and Zone objects, which JSON leaves out, and setAsset
 * only stores the reference.
 */
package com.brinovo.android.backspin.assets.model;

import android.support.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ZoneAlert extends AssetsModel {

    public static final String TYPE = "ZoneAlert";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ZoneAlert.AssetId, ZoneAlert.Trigger, ZoneAlert.Position, ZoneAlert.Timestamp, ZoneAlert.Zones})
    public @interface Properties {
    }

    /**
     * Values a trigger string is meant to take; ZoneAlarm keeps the same two strings under
     * TRIGGER_ENTER and TRIGGER_EXIT.
     */
    public static final String ENTER = "ENTER";
    public static final String EXIT = "EXIT";

    public static final String AssetId = "assetId";
    @SerializedName(AssetId)
    private String mAssetId;

    public static final String Trigger = "trigger";
    @SerializedName(Trigger)
    private String mTrigger;

    public static final String Position = "position";
    @SerializedName(Position)
    protected AssetPosition mPosition;

    public static final String Timestamp = "timestamp";
    @SerializedName(Timestamp)
    private String mTimestamp;

    public static final String Zones = "zones";
    @SerializedName(Zones)
    private Collection<ZoneAlertZoneLink> mZoneLinks = new ArrayList<>();

    private transient Asset mAsset;
    /**
     * Empty after construction since JSON skips it; getZones hands out the list itself so callers
     * can fill it.
     */
    private transient List<Zone> mZones = new ArrayList<>();

    public Asset getAsset() {
        return mAsset;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public AssetPosition getPosition() {
        return mPosition;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getTrigger() {
        return mTrigger;
    }

    public Collection<ZoneAlertZoneLink> getZoneLinks() {
        return mZoneLinks;
    }

    public List<Zone> getZones() {
        return mZones;
    }

    public void setAsset(Asset asset) {
        mAsset = asset;
    }

    public ZoneAlert() {
    }

    /**
     * Scope id and modification time are not parameters, so they stay 0 and null; the zone links
     * collection is stored as given, not copied.
     */
    public ZoneAlert(String zoneAlertId,
                     String assetId,
                     String timestamp,
                     String trigger,
                     AssetPosition position,
                     Collection<ZoneAlertZoneLink> zoneLinks) {
        this();
        mId = zoneAlertId;
        mAssetId = assetId;
        mTimestamp = timestamp;
        mTrigger = trigger;
        mPosition = position;
        mZoneLinks = zoneLinks;
    }
}
