package com.brinovo.android.backspin.api.navigation;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.utils.collection.CollectionUtil;

import locations.LocationList;

import java.util.List;

/**
 * To be able to implement the DestinationReachedListener, an instance of this class has to be passed.
 */
public class Destination {

    private LocationList waypoints;

    /**
     * All given locations form one LocationList entry, which a NavigationTask handles as a single
     * destination.
     */
    public Destination(IndoorLocation... locations) {
        this.waypoints = new LocationList(locations);
    }

    public Destination(List<IndoorLocation> locations) {
        this(CollectionUtil.toArray(IndoorLocation.class, locations));
    }

    public boolean equals(Object object) {
        if (object instanceof Destination) {
            return waypoints.equals(((Destination) object).waypoints);
        }
        return waypoints.equals(object);
    }

    /**
     * Internal form passed to NavigationTask.Builder and NavigationRoute.getSubRoute.
     */
    public LocationList getDestinationInternal() {
        return waypoints;
    }

    public List<IndoorLocation> getIndoorLocations() {
        return waypoints.getLocations();
    }
}
