package com.brinovo.android.backspin.zone.model;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.MapUtil;
import com.brinovo.android.backspin.position.model.Position;
import com.brinovo.android.backspin.position.model.PositionKt;

import java.util.List;

/**
 * A Zone is a polygon on a certain level.
 * <p>
 * The Zone itself can be checked if it contains a position.
 */
public class Zone {

    private int mLevel;
    private List<LatLng> mPolygonPoints;

    public Zone(final List<LatLng> polygonPoints, int level) {
        this.mLevel = level;
        // The caller's list is stored without a copy, so later changes to it alter this zone.
        this.mPolygonPoints = polygonPoints;
        MapUtil.ensurePolygonIsClosed(this.mPolygonPoints);
    }

    private boolean isOnSameLevel(int level) {
        return this.mLevel == level;
    }

    /**
     * Checks, if the Zone contains a position.
     * This function will take the level property of the position into account.
     * If it is on another level it won't be contained by this Zone.
     * @param position The position to check.
     * @return True, if the position is within borders of the polygon on the same level.
     */
    public boolean contains(final Position position) {
        // Converts and delegates, so both overloads apply the same level and polygon rules.
        return contains(PositionKt.toIndoorLocation(position));
    }

    /**
     * Checks, if the Zone contains a position.
     * This function will take the level property of the position into account.
     * If it is on another level it won't be contained by this Zone.
     * @param position The position to check.
     * @return True, if the position is within borders of the polygon on the same level.
     */
    public boolean contains(final IndoorLocation position) {

        // Levels must match exactly; on another level the polygon is never tested.
        if (!this.isOnSameLevel(position.getLevel())) {
            return false;
        }

        return MapUtil.isInPolygon(position.getLatLng(), this.mPolygonPoints);

    }

    /**
     * Get the level.
     */
    public int getLevel() {
        return this.mLevel;
    }

    /**
     * Get the polygon points of the zone.
     */
    public List<LatLng> getPolygonPoints() {
        // Returns the stored list itself, so changes made by the caller affect contains.
        return this.mPolygonPoints;
    }

}
