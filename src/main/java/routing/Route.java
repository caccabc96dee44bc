package routing;

import navigation.NavigationInstruction;
import navigation.RouteSegment;
import navigation.RouteSegmenter;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;

import java.util.LinkedList;
import java.util.List;

/**
 * Ordered list of segments. The list is stored as given, not copied, so callers share it.
 */
public class Route {

    private List<RouteSegment> segments;

    public Route(List<RouteSegment> segments) {
        this.segments = segments;
    }

    // Returns the part of the route up to the first segment ending at the given point, or null if none does.
    public Route truncateAt(IndoorLocation point) {
        // The matching segment is kept as the last one. An empty route or no match gives null.
        List<RouteSegment> newSegments = new LinkedList<>();

        for (RouteSegment segment : getSegments()) {
            newSegments.add(segment);
            if (segment.getDestination().equals(point)) {
                return new Route(newSegments);
            }
        }
        return null;
    }

    /**
     * Sum of segment lengths. An empty route gives 0.0.
     */
    public double getLength() {
        double length = 0.0;
        for (RouteSegment segment : segments) {
            length += segment.getLength();
        }
        return length;
    }

    public long getDuration() {
        long duration = 0;
        for (RouteSegment segment : segments) {
            duration += segment.getEstimatedTravelTimeMillis();
        }
        return duration;
    }

    public List<RouteSegment> getSegments() {
        return segments;
    }

    // Start points of all segments followed by the end point of the last one.
    public List<IndoorLocation> getPoints() {
        List<IndoorLocation> locations = new LinkedList<>();

        // Without this guard, get(size - 1) would throw on an empty route.
        if (segments.size() == 0 ){
            return locations;
        }

        for (RouteSegment segment : segments) {
            locations.add(segment.getStartWaypoint());
        }
        // N segments give N + 1 points. For example, A→B and B→C give [A, B, C]. Ends of inner
        // segments are not listed.
        locations.add(segments.get(segments.size() - 1).getDestination());

        return locations;
    }

    // Returns the part of the route up to the first segment ending inside the given area, or null if none does.
    public Route truncateAt(locations.LocationList area) {
        List<RouteSegment> newSegments = new LinkedList<>();

        for (RouteSegment segment : getSegments()) {
            newSegments.add(segment);
            // Matching relies on IndoorLocation equality, as in the point overload.
            if (area.getLocations().contains(segment.getDestination())) {
                return new Route(newSegments);
            }
        }
        return null;
    }

    public List<NavigationInstruction> getItems() {
        return RouteSegmenter.INSTANCE.buildInstructions(segments);
    }
}
