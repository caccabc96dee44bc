/*
 * Models a waypoint sitting on a single graph node, pairing that node with the map coordinates and
 * LatLng kept by Waypoint.
 */
package galrano;

import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;

/**
 * Node point on map
 */
public class NodeWaypoint extends Waypoint {
    private GraphNode node;

    public NodeWaypoint(double xValue, double yValue, LatLng latLng, GraphNode node) {
        super(xValue, yValue, latLng);
        this.node = node;
    }

    public GraphNode getNode() {
        return node;
    }
}
