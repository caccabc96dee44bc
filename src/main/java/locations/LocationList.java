/*
 * Holds a fixed sequence of indoor locations, and two such lists are equal when they match element
 * by element in order.
 */
package locations;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;

import java.util.Arrays;
import java.util.List;

public class LocationList {

    private List<IndoorLocation> locations;

    public LocationList(IndoorLocation... locations) {
        // Arrays.asList gives a fixed-size list backed by the argument array, so the list returned
        // by getLocations rejects add and remove.
        this.locations = Arrays.asList(locations);
    }

    public List<IndoorLocation> getLocations() {
        return locations;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // type of obj available?
        if (obj != null && obj instanceof LocationList) {
            LocationList other = (LocationList) obj;
            // same size
            if (locations.size() == other.locations.size()) {
                result = true;
                // same values
                for (int i = 0; i < locations.size(); i++) {
                    if (!locations.get(i).equals(other.locations.get(i))) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
}
