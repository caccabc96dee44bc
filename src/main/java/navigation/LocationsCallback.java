/*
 * Callback that receives a group of locations once navigation has reached it.
 */
package navigation;

import locations.LocationList;

public interface LocationsCallback {
    void onLocations(LocationList locations);
}
