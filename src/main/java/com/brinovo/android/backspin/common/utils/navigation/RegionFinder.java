/*
 * Scans the regions in list order and returns the first one whose level number equals the given
 * level and whose south-west/north-east bounds hold the point, or null if none does.
 */
package com.brinovo.android.backspin.common.utils.navigation;

import com.brinovo.android.backspin.common.model.navigation.Region;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.MapUtil;

import java.util.List;

/**
 * Finds the region of a level whose bounds hold a point.
 */
public class RegionFinder {

    public Region find(List<Region> regions, IndoorLocation location) {
        // Takes both the point and the level from the IndoorLocation.
        return find(regions, location.getLatLng(), location.getLevel());
    }

    public Region find(List<Region> regions, LatLng latLng, int level) {
        for (Region region : regions) {
            // Regions without a level are skipped before getLevelNumber is called; when regions
            // overlap, the earlier one in the list wins.
            if (region.getLevel() != null && region.getLevel().getLevelNumber() == level
                    && MapUtil.isLatLngInBounds(latLng, region.getSouthWestLatitude(), region.getSouthWestLongitude(),
                    region.getNorthEastLatitude(), region.getNorthEastLongitude())) {
                return region;
            }
        }
        return null;
    }
}
