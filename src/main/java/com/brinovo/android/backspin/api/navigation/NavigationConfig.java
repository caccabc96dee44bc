/*
 * Exposes navigation tuning values as getters and setters that read and write entries of a shared
 * GlobalConfig, so a change made here is seen by any other holder of the same GlobalConfig
 * instance. The deprecated DEFAULT constants are not read by any method in this class.
 */
package com.brinovo.android.backspin.api.navigation;

import com.brinovo.android.backspin.common.config.GlobalConfig;

public class NavigationConfig {

    private GlobalConfig config;

    public NavigationConfig(GlobalConfig config) {
        this.config = config;
    }

    @Deprecated
    public static final double DEFAULT_DESTINATION_REACHED_DISTANCE_METERS = 4.0;

    @Deprecated
    public static final double DEFAULT_DISTANCE_DIFFERENCE_FOR_NEW_ROUTE_CALCULATION_METERS = 6d;

    @Deprecated
    public static final double DEFAULT_DISTANCE_DIFFERENCE_FOR_ROUTE_UPDATE_METERS = 1d;

    @Deprecated
    public static final boolean DEFAULT_OPTIMIZE_ROUTE = false;

    public double getDestinationReachedDistanceMeters() {
        return config.getDestinationReachedDistance().getValue();
    }

    /**
     * The new-route-calculation distance is stored in the route path snapping threshold entry, and
     * the matching setter below writes that same entry.
     */
    public double getDistanceDifferenceForNewRouteCalculationMeters() {
       return config.getRoutePathSnappingThresholdDistance().getValue();
    }

    public double getDistanceDifferenceForRouteUpdateMeters() {
        return config.getDestinationReachedDistance().getValue();
    }

    /**
     * Backed by the route optimisation flag in GlobalConfig, which setOptimizeRoute writes.
     */
    public boolean isOptimizingRoute() {
        return config.getRouteOptimisationEnabled().getValue();
    }

    public void setDestinationReachedDistanceMeters(double distanceMeters) {
        config.getDestinationReachedDistance().setValue(distanceMeters);
    }

    public void setDistanceDifferenceForNewRouteCalculationMeters(double distanceMeters) {
        config.getRoutePathSnappingThresholdDistance().setValue(distanceMeters);
    }

    @Deprecated
    public void setDistanceDifferenceForRouteUpdateMeters(double distanceMeters) {
        // no-op
    }

    public void setOptimizeRoute(boolean optimize) {
        config.getRouteOptimisationEnabled().setValue(optimize);
    }
}
