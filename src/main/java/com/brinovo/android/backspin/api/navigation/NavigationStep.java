/*
 * Presents one RouteSegment as a public navigation step, passing each query straight to the
 * segment so every answer follows what the segment reports.
 */
package com.brinovo.android.backspin.api.navigation;

import navigation.RouteSegment;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;

/**
 * Read-only view over a RouteSegment. Every getter delegates and nothing is cached.
 */
public class NavigationStep {

    /**
     * Set once in the constructor and never replaced.
     */
    private RouteSegment step;

    public NavigationStep(RouteSegment step) {
        this.step = step;
    }

    public IndoorLocation getDestination() {
        return step.getDestination();
    }

    public long getEstimatedTravelTimeMillis() {
        return step.getEstimatedTravelTimeMillis();
    }

    public double getLength() {
        return step.getLength();
    }

    public IndoorLocation getStartWaypoint() {
        return step.getStartWaypoint();
    }

    public String getType() {
        return step.getType();
    }

    public double getWeight() {
        return step.getWeight();
    }

    public boolean isBarrierFree() {
        return step.isBarrierFree();
    }

    public boolean isElevator() {
        return step.isElevator();
    }

    public boolean isEscalator() {
        return step.isEscalator();
    }

    /**
     * Answered by the segment's isLevelChange. The stairs, escalator and elevator checks are
     * separate calls on the segment.
     */
    public boolean isLevelTransition() {
        return step.isLevelChange();
    }

    public boolean isStairs() {
        return step.isStairs();
    }
}
