package navigation;

import locations.LocationGroup;

/**
 * Called with each location group once it counts as reached and has been dropped from the
 * remaining groups.
 */
public interface LocationsCallback {
    void onLocations(LocationGroup locations);
}
