package com.brinovo.android.backspin.api.navigation;

import route.RawDirection;
import route.RawRoute;
import route.RawStep;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;

import java.util.LinkedList;
import java.util.List;

/**
 * Wraps a RawRoute. Direction and step lists are rebuilt on every call.
 */
public class NavigationRoute {

    private RawRoute route;

    public NavigationRoute(RawRoute route) {
        this.route = route;
    }

    public List<NavigationDirection> getDirections() {
        List<NavigationDirection> nds = new LinkedList<>();

        // With no route or no steps the list holds one UNKNOWN direction, so getNextDirection can
        // read index 0.
        if (route == null || route.getSteps().isEmpty()) {
            nds.add(new NavigationDirection(NavigationDirection.DIRECTION_UNKOWN, null, 0.0f, 0, null, null));
        } else {
            for (RawDirection d : route.getDirections()) {
                nds.add(new NavigationDirection(d));
            }
        }
        return nds;
    }

    /**
     * Unlike getDirections, this and the other plain getters need a non-null route.
     */
    public long getEstimatedTravelTimeMillis() {
        return route.getEstimatedTravelTimeMillis();
    }

    public NavigationDirection getNextDirection() {
        return getNextDirections(1).get(0);
    }

    public List<NavigationDirection> getNextDirections(int n) {
        List<NavigationDirection> d = getDirections();

        // n is capped at the list size, e.g. n = 5 with 3 directions returns 3. A negative n makes
        // subList throw.
        if (n > d.size()) {
            n = d.size();
        }

        return d.subList(0, n);
    }

    public List<NavigationStep> getSteps() {
        List<NavigationStep> nss = new LinkedList<>();
        for (RawStep s : route.getSteps()) {
            nss.add(new NavigationStep(s));
        }
        return nss;
    }

    /**
     * Returns null when the raw route yields no sub-route.
     */
    public NavigationRoute getSubRoute(IndoorLocation location) {
        RawRoute route = this.route.getSubRoute(location);
        return route != null ? new NavigationRoute(route) : null;
    }

    public double getTotalLength() {
        return route.getTotalLength();
    }

    public List<IndoorLocation> getWaypoints() {
        return route.getWaypoints();
    }

    public NavigationRoute getSubRoute(Destination destination) {
        RawRoute route = this.route.getSubRoute(destination.getDestinationInternal());
        return route != null ? new NavigationRoute(route) : null;
    }
}
