package com.brinovo.android.backspin.common.model.position;

/**
 * A point in world map coordinates (web mercator pixels at a zoom level).
 */
public class WorldMapPoint extends Point {

    public WorldMapPoint(final double x, final double y) {
        super(x, y);
    }
}
