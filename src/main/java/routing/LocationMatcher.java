package routing;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.navigation.Region;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.position.Point;
import com.brinovo.android.backspin.common.utils.MapUtil;
import com.brinovo.android.backspin.common.utils.navigation.BarrierDetector;
import com.brinovo.android.backspin.common.utils.navigation.RegionFinder;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of local matching using the intersection of transversals of the current location.
 */
public class LocationMatcher {

    /**
     * match is synchronized because distances is rewritten by closestNodes and then read by
     * bestMatch on the same instance.
     */
    private List<Region> regions;
    private List<GraphNode> graphNodes;
    private RegionFinder regionFinder;

    // distances of the close nodes to the current location, used for sorting them
    private Map<GraphNode, Double> distances;

    // barrier detector cache per region - this has a performance impact
    private Map<Region, BarrierDetector> detectors;

    /**
     * Constructs the LocationMatcher based on the regions
     * @param regions the regions of the graph
     * @param graphNodes the nodes of the graph
     */
    public LocationMatcher(List<Region> regions, List<GraphNode> graphNodes) {
        // regions is copied. graphNodes keeps the caller's list, so later changes to it show up in
        // matching and in the pathset check.
        this.regions = new ArrayList<>(regions);
        this.graphNodes = graphNodes;
        regionFinder = new RegionFinder();
        detectors = new HashMap<>();
    }

    /**
     * Performs the match to attach the location to the graph, finding the most suiting node.
     * The matching is based on the transversal from the current location to the closest nodes.
     * @param location the location to match to the graph
     */
    public synchronized matching.LocationMatch match(IndoorLocation location) {
        Region region = regionFinder.find(regions, location);
        if (region == null) {
            Logger.Navigation.e("Could not find a region close to the location. Something seems to be wrong with the provided KML file.");
            return null;
        }

        // Calculate the closest nodes..
        List<GraphNode> close = closestNodes(region, location);

        // The first node in the region always passes the radius test. An empty list therefore
        // means the region has no nodes, or a barrier blocks every one of them.
        if (close.size() == 0) {
            Logger.Navigation.e("Could not find an intersection nor a close node. Something went wrong, " +
                    "maybe the path-set is incomplete?");
            return null;
        }

        // Confirm the best matching, test all matches.
        return bestMatch(region, location, close);
    }

    /**
     * Finds the closest nodes in the current region by proximity and line of sight.
     *
     * @param location the reference location to calculate the distance to.
     * @param region the current region we are in
     * @return the list of the closest nodes
     */
    private List<GraphNode> closestNodes(Region region, IndoorLocation location) {
        List<GraphNode> closeNodes = new LinkedList<>();
        distances = new HashMap<>();
        BarrierDetector detector = detectorFor(region);

        double minDistance = Double.MAX_VALUE;

        int regionCount = 0;
        List<GraphNode> graphNodes = new ArrayList<>(this.graphNodes);
        for (GraphNode generic : graphNodes) {
            // don't compute currentRegion.contains(location) for all, we already know it is in the
            // current region! This seems to be some better performance.
            if (generic.getRegion().getId() != region.getId())
                continue;

            regionCount++;
            double distance = MapUtil.differenceBetweenLatLng(location.getLatLng(), generic.getLatLng());

            // Only check if the difference is higher - still need the closest node by proximity,
            // otherwise too many nodes slow down further
            boolean withinRadius = isWithinRadius(minDistance, distance);
            boolean hasBarrier = detector.isAnyBarrierInBetween(generic.getLatLng(), location.getLatLng());

            if (withinRadius && !hasBarrier) {
                minDistance = Math.min(distance, minDistance);
                closeNodes.add(generic);
                // The radius uses MapUtil.differenceBetweenLatLng, but the sort key and the match
                // distances use distanceTo.
                distances.put(generic, generic.getLatLng().distanceTo(location.getLatLng()));
            }
        }

        // sort by distance, this makes it nice later on
        Collections.sort(closeNodes, new Comparator<GraphNode>() {
            @Override
            public int compare(GraphNode n1, GraphNode n2) {
                // Every node in closeNodes has an entry in distances, so get never returns null
                // here.
                return distances.get(n1).compareTo(distances.get(n2));
            }
        });

        Logger.Navigation.d("LineIntersector: found " + closeNodes.size() + " closest nodes (" + regionCount + " in region)");
        return closeNodes;
    }

    /**
     * Tries to make an edge match between the given intersections and locations.
     * If no intersection between connected nodes is possible,
     * it also calculates node matches.
     * @param region the current region where all the nodes belong to
     * @param location the location to evaluate the matching parameters
     * @param closeNodes the currently closest nodes by proximity
     * @return either an edge match or a node match
     */
    private matching.LocationMatch bestMatch(Region region, IndoorLocation location, List<GraphNode> closeNodes) {
        matching.LocationMatch bestMatch = null;

        // closeNodes is ordered nearest first, so the node fallback below always uses the nearest
        // node.
        for (GraphNode node : closeNodes) {
            double distance = distances.get(node);
            double minDiffToNode = location.getLatLng().differenceTo(node.getLatLng());

            // First tries all intersections
            for (GraphNode neighbor : node.getNeighbours()) {
                // we are validating muliple nodes in the same room so omit all other regions
                // for improved performance (important for all voting-paths)
                if (neighbor.getRegion().getId() != node.getRegion().getId())
                    continue;
                // if the neighbour is not in the pathset, do not try
                if (!graphNodes.contains(neighbor))
                    continue;

                // check if the current location is heading in the direction of the road
                double diff = location.getLatLng().differenceTo(neighbor.getLatLng())
                        - node.getLatLng().differenceTo(neighbor.getLatLng());

                //TODO: Why should angle from location to neighbor diff be smaller than location node minDiff x 2,5? and combined minDiff0 of this?
                if ((diff > 2.5 * minDiffToNode)||  //TODO: make this some constant
                   // if the path from the location to the neighbor is a bit longer than the node
                   (location.getLatLng().distanceTo(neighbor.getLatLng()) + distance - node.getLatLng().distanceTo(neighbor.getLatLng())) >= distance * 1.5)
                    continue;

                //TODO: distance between point and pathnode should be below some threshold
                // while distance between point and next pathnode must not be

                Point lineIntersection = projectOntoEdge(region, node, neighbor, location);

                if (lineIntersection != null) {
                    // project the point onto the edge, line traverse
                    double distance2 = lineIntersection.distanceTo(location.getLatLng().getPoint2D());

                    // Only a strictly closer projection replaces the best match. After a
                    // replacement the remaining neighbours of this node are not tried.
                    if (bestMatch == null || distance2 < bestMatch.getDistance()) {
                        bestMatch = new matching.EdgeMatch(diff, distance2, MapUtil.convert2DToLatLng(lineIntersection), node, neighbor);
                        break;
                    }
                }
            }

            // This runs only while nothing has matched, so later nodes can replace the NodeMatch
            // only with a closer EdgeMatch.
            if (bestMatch == null) {
                // no intersection found so far: fall back to matching the node itself
                double minDiff0 = location.getLatLng().differenceTo(node.getLatLng());
                double distance0 = location.getLatLng().distanceTo(node.getLatLng());
                LatLng latlng = node.getLatLng();
                bestMatch = new matching.NodeMatch(minDiff0, distance0, latlng, node);
            }
        }

        // Never null for a non-empty closeNodes, because the first node always sets at least a
        // NodeMatch.
        return bestMatch;
    }

    private Point projectOntoEdge(Region region, GraphNode node, GraphNode neighbor, IndoorLocation location) {
        Point p = node.getPoint();
        Point diff = neighbor.getPoint();

        // The point counts only if it lies on the segment between the two nodes and no barrier
        // separates it from the location.
        Point lineIntersection = MapUtil.getLineIntersectionPoint(location.getLatLng().getPoint2D(), p, diff);

        boolean isPointOnLine = MapUtil.isPointOnLine(lineIntersection, p, diff);
        if (!isPointOnLine)
            return null;

        BarrierDetector detector = detectorFor(region);
        if (detector.isAnyBarrierInBetween(MapUtil.convert2DToLatLng(lineIntersection), location.getLatLng()))
            return null;

        return lineIntersection;
    }

    /**
     * Retrieve the detector stored in the area, if not available - create it.
     * @param region the region to use
     * @return the detector
     */
    private BarrierDetector detectorFor(Region region) {
        // One detector is kept per Region key for the matcher's lifetime and is never evicted.
        BarrierDetector detector = detectors.get(region);
        if (detector == null) {
            detector = new BarrierDetector(new LinkedList<>(region.getBarriers()));
            detectors.put(region, detector);
        }
        return detector;
    }

    private boolean isWithinRadius(double currentMax, double distance) {
        // The first candidate is always accepted. After that a node must lie within 2.5 times the
        // current minimum: with minimum 4, the limit is 10.
        return currentMax == Double.MAX_VALUE || distance <= currentMax * 2.5;
    }
}
