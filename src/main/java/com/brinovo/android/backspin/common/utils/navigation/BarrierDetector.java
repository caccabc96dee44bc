/*
 * Tests the segment from-to against each barrier's polyline, one point pair at a time, through
 * MapUtil.checkForLineIntersection. detectBarriersBetween collects every barrier that crosses, in
 * list order; isAnyBarrierInBetween stops at the first one.
 */
package com.brinovo.android.backspin.common.utils.navigation;

import com.brinovo.android.backspin.common.model.navigation.Barrier;
import com.brinovo.android.backspin.common.model.navigation.BarrierPoint;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the barriers (polylines of barrier points) that the straight line between two points
 * crosses.
 */
public class BarrierDetector {
    /**
     * Kept by reference, not copied.
     */
    private final List<Barrier> barriers;

    public BarrierDetector(List<Barrier> barriers) {
        this.barriers = barriers;
    }

    public List<Barrier> detectBarriersBetween(LatLng from, LatLng to) {
        // A new list is built on each call; it is empty when nothing crosses.
        List<Barrier> found = new ArrayList<>();
        for (Barrier barrier : barriers) {
            if (crosses(barrier, from, to)) {
                found.add(barrier);
            }
        }
        return found;
    }

    public boolean isAnyBarrierInBetween(LatLng from, LatLng to) {
        for (Barrier barrier : barriers) {
            if (crosses(barrier, from, to)) {
                return true;
            }
        }
        return false;
    }

    private static boolean crosses(Barrier barrier, LatLng from, LatLng to) {
        List<BarrierPoint> points = barrier.getBarrierPoints();
        // Consecutive points form segments, so k points give k-1 segments. The last point is not
        // joined back to the first, and a barrier with fewer than two points never crosses.
        for (int i = 1; i < points.size(); i++) {
            LatLng a = new LatLng(points.get(i - 1).getLatitude(), points.get(i - 1).getLongitude());
            LatLng b = new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude());
            if (MapUtil.checkForLineIntersection(from, to, a, b)) {
                return true;
            }
        }
        return false;
    }
}
