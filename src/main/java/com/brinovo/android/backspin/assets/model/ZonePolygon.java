/*
 * Outlines part of a zone on one level as a collection of corner points, with a transient link
 * back to its Zone. Linking through setZone copies the zone's id, scope and modification time onto
 * the polygon and sets its type to "ZonePolygon", so the polygon shares the zone's id.
 */
package com.brinovo.android.backspin.assets.model;

import android.support.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class ZonePolygon extends AssetsModel {

    public static final String TYPE = "ZonePolygon";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ZonePolygon.ZoneId, ZonePolygon.LevelNumber, ZonePolygon.Corners})
    public @interface Properties {
    }

    public static final String ZoneId = "zoneId";

    public static final String LevelNumber = "levelNumber";
    @SerializedName(LevelNumber)
    private int mLevelNumber;

    public static final String Corners = "corners";
    @SerializedName(Corners)
    private Collection<ZonePolygonCorner> mCorners = new ArrayList<>();

    private transient Zone mZone;

    public Collection<ZonePolygonCorner> getCorners() {
        return mCorners;
    }

    public int getLevelNumber() {
        return mLevelNumber;
    }

    public Zone getZone() {
        return mZone;
    }

    public void setZone(Zone zone) {
        mZone = zone;
        this.fillFrom(zone, TYPE);
    }

    public ZonePolygon() {
    }

    /**
     * The corners are copied into this object's own list, so later changes to the argument do not
     * show; a null collection throws.
     */
    public ZonePolygon(int levelNumber, Collection<ZonePolygonCorner> corners) {
        this();
        mLevelNumber = levelNumber;
        mCorners.addAll(corners);
    }
}
