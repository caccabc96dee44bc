/*
 * Lets callers assemble a navigation job through the nested Builder, which gathers destinations as
 * LocationList entries together with options and listeners. On build, it wraps all of these in an
 * internal navigation.NavigationTask. After that, calculate, cancel, getNavigationGraph and snap
 * forward to that internal task, with calculate turning its callbacks into
 * RouteCalculationListener calls and wrapping raw routes in NavigationRoute. The private
 * constructor means instances come only from the Builder. Its build method refuses to run without
 * at least one waypoint and is what creates the internal task.
 */
package com.brinovo.android.backspin.api.navigation;

import navigation.LocationsCallback;
import navigation.NavigationCallback;
import navigation.NavigationGraphManager;

import routing.Route;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.venue.Venue;
import com.brinovo.android.backspin.common.model.venue.VenueLocation;
import com.brinovo.android.backspin.common.model.venue.VenueLocationGeoPoint;
import com.brinovo.android.backspin.common.utils.collection.CollectionUtil;
import com.brinovo.android.backspin.navigation.exception.InvalidNavigationError;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;
import com.brinovo.android.backspin.navigation.task.NavigationFinishedListener;
import com.brinovo.android.backspin.navigation.task.NavigationStartedListener;
import com.brinovo.android.backspin.navigation.task.PositionSnappedListener;


import locations.LocationList;

import java.util.LinkedList;
import java.util.List;

public class NavigationTask {

    /**
     * Boxed so that an option the Builder never set stays null and is handed on as null to the
     * internal task.
     */
    private Double destinationReachedDistance;
    private Double distanceDifferenceForRouteUpdate;
    private Double distanceDifferenceForNewRouteCalculation;
    private Boolean optimizeRoute;
    private DestinationReachedListener destinationReachedListener;
    /**
     * Plain booleans default to false and become true only through the Builder's barrierFree and
     * forceSequence calls.
     */
    private boolean barrierFree;
    private boolean forceSequence;
    private NavigationStartedListener navigationStartedListener;
    private NavigationFinishedListener navigationFinishedListener;
    private PositionSnappedListener positionSnappedListener;
    /**
     * Null until initialize runs, and every public operation below depends on it.
     */
    public navigation.NavigationTask mNavigationTaskInternal;
    /**
     * Destination groups in insertion order, filled only through Builder.addWaypoint, which keeps
     * out duplicates and empty groups.
     */
    private List<LocationList> waypoints = new LinkedList<>();
    /**
     * Stored by Builder.scope but not passed to the internal task in initialize.
     */
    private Integer scope;

    /**
     * The route search runs in the internal task and its result arrives through the callback,
     * where a found route is wrapped in NavigationRoute before it reaches the listener.
     */
    public void calculate(IndoorLocation indoorLocation, final RouteCalculationListener listener) {
        mNavigationTaskInternal.requestRoute(indoorLocation, new NavigationCallback() {
            @Override
            public void onRouteFound(Route rawRoute) {
                listener.onRouteCalculated(new NavigationRoute(rawRoute));
            }

            @Override
            public void onRouteNotFound() {
                listener.onRouteNotFound();
            }
        });
    }

    public boolean cancel() {
        return mNavigationTaskInternal.cancelCalculation();
    }

    public List<GraphNode> getNavigationGraph() {
        return mNavigationTaskInternal.getRoute();
    }

    /**
     * Only the position comes from the internal task's findLocation, while the level is copied
     * from the input, so snapping never moves a location to another level. For example, an input
     * on level 2 yields the found point's LatLng with level 2.
     */
    public IndoorLocation snap(IndoorLocation indoorLocation) {
        LatLng latLng = mNavigationTaskInternal.findLocation(indoorLocation).getPosition();
        int level = indoorLocation.getLevel();
        return new IndoorLocation(latLng, level);
    }

    private NavigationTask() {

    }

    /**
     * Called by build after the waypoint check. It reads every field the Builder set, so all
     * Builder calls must happen before build.
     */
    private void initialize(NavigationGraphManager routeGraph) {

        // An adapter is created only if a listener was set; otherwise null is passed on. Reached
        // LocationList are turned back into a Destination.
        LocationsCallback destinationListener = null;
        if (destinationReachedListener != null) {
            destinationListener = new LocationsCallback() {
                @Override
                public void onLocations(LocationList waypoints) {
                    destinationReachedListener.onDestinationReached(new Destination(waypoints.getLocations()));
                }
            };
        }

        // Arguments are matched by position. The three distance values are all Double, so swapping
        // them would still compile but would hand the wrong threshold to the internal task.
        mNavigationTaskInternal = new navigation.NavigationTask(routeGraph,
                waypoints,
                navigationStartedListener,
                navigationFinishedListener,
                destinationListener,
                positionSnappedListener,
                forceSequence,
                barrierFree,
                optimizeRoute,
                destinationReachedDistance,
                distanceDifferenceForRouteUpdate,
                distanceDifferenceForNewRouteCalculation);
    }

    /**
     * Each Builder creates its NavigationTask up front, and every setter writes straight into that
     * instance. build hands back that same object.
     */
    public static class Builder {

        private NavigationTask task;
        private NavigationGraphManager graph;

        public Builder(NavigationGraphManager routeGraph) {
            this.graph = routeGraph;
            this.task = new NavigationTask();
        }

        public Builder addDestination(Destination destination) {
            return addWaypoint(destination.getDestinationInternal());
        }

        /**
         * Converts the location through getLocations into one LocationList, so all of its points
         * count as a single destination.
         */
        public Builder addDestination(VenueLocation location) {
            return addWaypoint(new LocationList(CollectionUtil.toArray(IndoorLocation.class, getLocations(location))));
        }

        /**
         * All locations of the venue together form one LocationList entry.
         */
        public Builder addDestination(Venue venue) {
            return addWaypoint(new LocationList(CollectionUtil.toArray(IndoorLocation.class, getLocations(venue))));
        }

        public Builder addDestination(LatLng latLng, int level) {
            return addWaypoint(new LocationList(new IndoorLocation(latLng, level)));
        }

        public Builder barrierFree() {
            this.task.barrierFree = true;
            return this;
        }

        /**
         * With no waypoints, for example when every added destination was empty or a duplicate,
         * build throws InvalidNavigationError instead of creating the internal task.
         */
        public NavigationTask build() {
            if (this.task.waypoints.size() == 0) {
                throw new InvalidNavigationError("cannot build NavigationTask with 0 waypoints");
            }
            this.task.initialize(graph);
            return this.task;
        }

        public Builder forceSequence() {
            this.task.forceSequence = true;
            return this;
        }

        public Builder optimizeRoute(boolean value) {
            this.task.optimizeRoute = value;
            return this;
        }

        public Builder scope(int scope) {
            this.task.scope = scope;
            return this;
        }

        public Builder setDestinationReachedDistance(double destinationReachedDistanceMeters) {
            this.task.destinationReachedDistance = destinationReachedDistanceMeters;
            return this;
        }

        public Builder setDestinationReachedListener(DestinationReachedListener listener) {
            this.task.destinationReachedListener = listener;
            return this;
        }

        public void setDistanceDifferenceForNewRouteCalculationMeters(double distanceMeters) {
            this.task.distanceDifferenceForNewRouteCalculation = distanceMeters;
        }

        public void setDistanceDifferenceForRouteUpdateMeters(double meters) {
            this.task.distanceDifferenceForRouteUpdate = meters;
        }

        /**
         * Registers one NavigationListener as both the finished listener and the
         * destination-reached listener, replacing any listener set earlier for either role.
         */
        @Deprecated
        public Builder setListener(NavigationListener listener) {
            this.task.navigationFinishedListener = listener;
            this.task.destinationReachedListener = listener;
            return this;
        }

        public Builder setNavigationFinishedListener(NavigationFinishedListener navigationFinishedListener) {
            this.task.navigationFinishedListener = navigationFinishedListener;
            return this;
        }

        public Builder setNavigationStartedListener(NavigationStartedListener navigationStartedListener) {
            this.task.navigationStartedListener = navigationStartedListener;
            return this;
        }

        public Builder setPositionSnappedListener(PositionSnappedListener positionSnappedListener) {
            this.task.positionSnappedListener = positionSnappedListener;
            return this;
        }

        private Builder addWaypoint(LocationList waypoints) {
            // Duplicates are found through LocationList.equals and skipped with a warning. The first
            // addition keeps its place in order.
            if (this.task.waypoints.contains(waypoints)) {
                Logger.Navigation.w("ignored the waypoint because it is already added to the NavigationTask");
            } else if (waypoints.getLocations().size() == 0) {
                // Reached, for example, when a VenueLocation has no entrances and no center, or
                // when a Venue has no usable locations.
                Logger.Navigation.w("ignored the waypoint because it has no locations");
            } else {
                this.task.waypoints.add(waypoints);
            }
            return this;
        }

        private List<IndoorLocation> getLocations(VenueLocation location) {
            List<IndoorLocation> indoorLocations = new LinkedList<IndoorLocation>();

            // Entrances take priority: a location with two entrances on level 1 yields two
            // IndoorLocations on level 1, and its center is ignored. With neither entrances nor a
            // center, the list stays empty.
            if (location.getEntrances().size() > 0) {
                for (VenueLocationGeoPoint geoPoint : location.getEntrances()) {
                    indoorLocations.add(new IndoorLocation(geoPoint.getLatLng(), location.getLevelNumber()));
                }
            } else if (location.getCenter() != null) {
                indoorLocations.add(new IndoorLocation(location.getCenter().getLatLng(), location.getLevelNumber()));
            }
            return indoorLocations;
        }

        private List<IndoorLocation> getLocations(Venue venue) {
            List<IndoorLocation> indoorLocations = new LinkedList<IndoorLocation>();

            // Concatenates the points of each location in the venue's order, applying the
            // entrance-or-center rule to each location.
            for (VenueLocation location : venue.getVenueLocations()) {
                indoorLocations.addAll(getLocations(location));
            }

            return indoorLocations;
        }

    }
}
