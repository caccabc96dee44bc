/*
 * Describes a rule on one asset, referenced by its id, that is active or not and fires on entering
 * or leaving a set of zones. The zone links come from JSON, while transient slots hold the
 * resolved Asset and Zone objects. Unlike AssetPosition, setAsset only stores the reference and
 * leaves the id, scope and type untouched.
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
public class ZoneAlarm extends AssetsModel {

    public static final String TYPE = "ZoneAlarm";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ZoneAlarm.AssetId, ZoneAlarm.Active, ZoneAlarm.Trigger, ZoneAlarm.Zones})
    public @interface Properties {
    }

    /**
     * Expected values of mTrigger; the field is a plain string and nothing here checks it against
     * them.
     */
    public static final String TRIGGER_ENTER = "ENTER";
    public static final String TRIGGER_EXIT = "EXIT";

    public static final String AssetId = "assetId";
    @SerializedName(AssetId)
    private String mAssetId;

    public static final String Active = "active";
    @SerializedName(Active)
    private boolean mActive;

    public static final String Trigger = "trigger";
    @SerializedName(Trigger)
    private String mTrigger;

    public static final String Zones = "zones";
    @SerializedName(Zones)
    private Collection<ZoneAlarmZoneLink> mZoneLinks = new ArrayList<>();

    private transient Asset mAsset;
    /**
     * Transient and skipped by JSON, so it stays an empty list unless a caller adds zones through
     * getZones.
     */
    private transient List<Zone> mZones = new ArrayList<>();

    public Asset getAsset() {
        return mAsset;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public String getTrigger() {
        return mTrigger;
    }

    public Collection<ZoneAlarmZoneLink> getZoneLinks() {
        return mZoneLinks;
    }

    public List<Zone> getZones() {
        return mZones;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setAsset(Asset asset) {
        mAsset = asset;
    }

    public ZoneAlarm() {
    }

    /**
     * zoneLinks replaces the empty default as given, null included, and getZoneLinks returns it
     * unchanged.
     */
    public ZoneAlarm(String zoneAlarmId,
                     int scopeId,
                     String modifiedAt,
                     String assetId,
                     boolean active,
                     String trigger,
                     Collection<ZoneAlarmZoneLink> zoneLinks) {
        this();
        mId = zoneAlarmId;
        mScopeId = scopeId;
        mModifiedAt = modifiedAt;
        mAssetId = assetId;
        mActive = active;
        mTrigger = trigger;
        mZoneLinks = zoneLinks;
    }
}
