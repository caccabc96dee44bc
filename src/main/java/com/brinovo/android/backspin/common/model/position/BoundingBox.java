/*
 * Holds a rectangular map area given by its north-east and south-west corners, kept both as
 * coordinates and as world map points projected at the given zoom. Membership can be tested in
 * either space: coordinates through MapUtil, projected points by comparing them directly against
 * the stored corners.
 */
package com.brinovo.android.backspin.common.model.position;

import com.brinovo.android.backspin.common.utils.MapPointUtil;
import com.brinovo.android.backspin.common.utils.MapUtil;

public class BoundingBox {

    private LatLng mNorthEast;
    private WorldMapPoint mNorthEastWorldMapPoint;

    private LatLng mSouthWest;
    private WorldMapPoint mSouthWestWorldMapPoint;

    public BoundingBox(final LatLng northEast, final LatLng southWest, final double zoom) {
        mNorthEast = northEast;
        mSouthWest = southWest;

        // Projection happens only here, so both world map points stay tied to the construction
        // zoom; a box for another zoom needs a new instance.
        mNorthEastWorldMapPoint = MapPointUtil.latLngToWorldMapPoint(mNorthEast, zoom);
        mSouthWestWorldMapPoint = MapPointUtil.latLngToWorldMapPoint(mSouthWest, zoom);
    }

    public LatLng getNorthEast() {
        return mNorthEast;
    }

    public WorldMapPoint getNorthEastWorldMapPoint() {
        return mNorthEastWorldMapPoint;
    }

    public LatLng getSouthWest() {
        return mSouthWest;
    }

    public WorldMapPoint getSouthWestWorldMapPoint() {
        return mSouthWestWorldMapPoint;
    }

    public boolean isInBounds(final LatLng l) {
        return MapUtil.isLatLngInBounds(l, mSouthWest.getLatitude(), mSouthWest.getLongitude(), mNorthEast.getLatitude(), mNorthEast.getLongitude());
    }

    /**
     * Inclusive on every edge; the north-east corner gives the lower y limit and the south-west
     * corner the upper one, so this check expects y to grow southward.
     */
    public boolean isInBounds(final WorldMapPoint p) {
        return p.getX() >= mSouthWestWorldMapPoint.getX() && p.getX() <= mNorthEastWorldMapPoint.getX() &&
                p.getY() >= mNorthEastWorldMapPoint.getY() && p.getY() <= mSouthWestWorldMapPoint.getY();
    }
}
