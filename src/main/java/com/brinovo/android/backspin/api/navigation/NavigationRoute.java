/*
 * Exposes a routing Route through the public navigation types: instructions become
 * NavigationDirection objects and segments become NavigationStep objects. Length, duration and
 * points are read straight from the route. getNextDirection and getNextDirections take prefixes of
 * getDirections. The getSubRoute methods ask the route to truncate at a location or destination
 * and return null when it yields none.
 */
package com.brinovo.android.backspin.api.navigation;

import navigation.NavigationInstruction;
import navigation.RouteSegment;
import routing.Route;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;

import java.util.LinkedList;
import java.util.List;

/**
 * Wraps a Route. Direction and step lists are rebuilt on every call.
 */
public class NavigationRoute {

    private Route route;

    public NavigationRoute(Route route) {
        this.route = route;
    }

    public List<NavigationDirection> getDirections() {
        List<NavigationDirection> nds = new LinkedList<>();

        // A null route, or one without segments, yields a single UNKNOWN direction instead of an
        // empty list.
        if (route == null || route.getSegments().isEmpty()) {
            nds.add(new NavigationDirection(NavigationDirection.DIRECTION_UNKOWN, null, 0.0f, 0, null, null));
        } else {
            for (NavigationInstruction d : route.getItems()) {
                nds.add(new NavigationDirection(d));
            }
        }
        return nds;
    }

    public long getEstimatedTravelTimeMillis() {
        return route.getDuration();
    }

    public NavigationDirection getNextDirection() {
        return getNextDirections(1).get(0);
    }

    public List<NavigationDirection> getNextDirections(int n) {
        List<NavigationDirection> d = getDirections();

        // Clamps n to the list length: with 3 directions, n = 5 returns all 3. The result is a
        // subList view of the freshly built list.
        if (n > d.size()) {
            n = d.size();
        }

        return d.subList(0, n);
    }

    public List<NavigationStep> getSteps() {
        List<NavigationStep> nss = new LinkedList<>();
        for (RouteSegment s : route.getSegments()) {
            nss.add(new NavigationStep(s));
        }
        return nss;
    }

    public NavigationRoute getSubRoute(IndoorLocation location) {
        Route route = this.route.truncateAt(location);
        return route != null ? new NavigationRoute(route) : null;
    }

    public double getTotalLength() {
        return route.getLength();
    }

    public List<IndoorLocation> getWaypoints() {
        return route.getPoints();
    }

    public NavigationRoute getSubRoute(Destination destination) {
        Route route = this.route.truncateAt(destination.getDestinationInternal());
        return route != null ? new NavigationRoute(route) : null;
    }
}
