package routing;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.navigation.BarrierDetector;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is used to simplify a path by removing straight lines between two nodes.
 */
public class PathSimplifier {

    /**
     * Sorts the given list in place; sortedByDistance passes a copy.
     */
    private void sortByDistance(final IndoorLocation referencePoint, List<locations.LocationList> regions) {
        Collections.sort(regions, new Comparator<locations.LocationList>() {
            @Override
            public int compare(locations.LocationList o1, locations.LocationList o2) {
                return Double.compare(minDistance(o1, referencePoint), minDistance(o2, referencePoint));
            }
        });
    }

    /**
     * Sorts a list of zones by the minimal distance to the given reference point.
     * @param referencePoint the reference point.
     * @param regions the zones to sort.
     * @return the sorted list with the closest zone first.
     */
    public List<locations.LocationList> sortedByDistance(final IndoorLocation referencePoint, List<locations.LocationList> regions) {
        List<locations.LocationList> copy = new LinkedList<>(regions);
        sortByDistance(referencePoint, copy);
        return copy;
    }

    private double minDistance(locations.LocationList region, IndoorLocation loc) {
        double minDistance = Double.MAX_VALUE;
        // A zone without locations keeps Double.MAX_VALUE and sorts last.
        for (IndoorLocation poly : region.getLocations()) {
            double minPolyDistance = poly.getDistanceTo(loc);
            if (minPolyDistance < minDistance)
                minDistance = minPolyDistance;
        }
        return minDistance;
    }

    /**
     * Simplifies the path from the given end, combining nodes in the same line in the path
     * @param path the found path
     * @return the simplified path
     */
    public List<GraphNode> simplify(List<GraphNode> path) {
        List<GraphNode> simpleList = new LinkedList<>();
        // The path is walked from its end, so simpleList is built reversed and turned around after
        // the loop.
        for (int i = path.size() - 1; i >= 0; --i) {
            GraphNode prevNode;
            GraphNode current = path.get(i);
            // The first two nodes taken are always kept, since a removal needs two kept
            // predecessors.
            if (simpleList.size() < 2) {
                simpleList.add(current);
                continue;
            }
            else {
                prevNode = simpleList.get(simpleList.size() - 1);
            }

            GraphNode beforePrev = simpleList.get(simpleList.size() - 2);
            // no sense in checking crossing levels: there can never be barriers, only non-traversable areas
            boolean sameRegion = current.getRegion().getId() == beforePrev.getRegion().getId();

            if (!sameRegion) {
                simpleList.add(current);
            }
            else {
                // prevNode is always kept when current and beforePrev are more than 20 apart.
                if (current.getLatLng().distanceTo(beforePrev.getLatLng()) > 20) {
                    simpleList.add(current);
                    continue;
                }

                // The angle is taken between the bearings current→prevNode and
                // prevNode→beforePrev, folded into [0, 180].
                double degrees = Math.toDegrees(angleBetween(current.getLatLng(), prevNode.getLatLng(), prevNode.getLatLng(), beforePrev.getLatLng()));
                if (degrees > 180) degrees = 360 - degrees;
                // prevNode is kept when the folded angle is 20 degrees or more. Only narrower angles
                // with clear line of sight drop it.
                if (degrees >= 20) {
                    simpleList.add(current);
                    continue;
                }

                // first remove all unwanted nodes to avoid unneeded barrier checks
                boolean hasBarrier = new BarrierDetector(new LinkedList<>(current.getRegion().getBarriers()))
                        .isAnyBarrierInBetween(current.getLatLng(), beforePrev.getLatLng());

                if (hasBarrier) {
                    simpleList.add(current);
                }
                else {
                    // Dropping prevNode makes beforePrev the predecessor in the next iteration's
                    // checks.
                    simpleList.remove(prevNode);
                    simpleList.add(current);
                }
            }
        }

        // reorder new path
        Collections.reverse(simpleList);

        // clear neighbours
        for (GraphNode node : simpleList) {
            // The nodes passed in are changed in place. Afterwards they keep only their neighbours
            // along the simplified path.
            node.getNeighbours().clear();
        }

        // set neighbours
        for (int i = 0; i < simpleList.size(); i++) {
            if (i > 0) {
                simpleList.get(i).getNeighbours().add(simpleList.get(i - 1));
            }
            if (i < simpleList.size() - 1) {
                simpleList.get(i).getNeighbours().add(simpleList.get(i + 1));
            }
        }

        return simpleList;
    }

    /**
     * Initial bearing from one coordinate to another, in radians within [0, 2π).
     */
    public static float bearing(LatLng from, LatLng to){
        double lat1 = Math.toRadians(from.getLatitude());
        double long1 = Math.toRadians(from.getLongitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double long2 = Math.toRadians(to.getLongitude());
        double dLon = long2- long1;
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);
        // atan2 returns values in [-π, π], which are shifted into [0, 2π).
        float brng = (float) Math.atan2(y, x);
        // normalize
        if (brng < 0) {
            brng += 2 * Math.PI;
        }
        return brng;
    }

    public static float angleBetween(LatLng from, LatLng to, LatLng from2, LatLng to2) {
        float b1 = bearing(from, to);
        float b2 = bearing(from2, to2);

        float r = b2 - b1;
        if (Math.abs(r) > Math.PI) {
        }

        // The result lies in [0, 2π): with b1 = 3 and b2 = 1, r = −2 + 2π ≈ 4.28.
        if (b1 > b2) {
            r += 2 * (float) Math.PI;
        }
        return r;
    }
}
