/*
 * Models a waypoint on the edge between two graph nodes, adding both endpoint nodes to the map
 * coordinates and LatLng held by Waypoint.
 */
package galrano;

import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;

/**
 * Edge(between two graph nodes) point on map
 */
public class Edge extends Waypoint {
    private GraphNode startNode;
    private GraphNode endNode;

    /**
     * Start and end nodes are stored exactly as passed, with no ordering or null check.
     */
    public Edge(double xValue, double yValue, LatLng latLng,
                GraphNode startNode, GraphNode endNode) {
        super(xValue, yValue, latLng);
        this.startNode = startNode;
        this.endNode = endNode;
    }

    public GraphNode getEndNode() {
        return endNode;
    }

    public GraphNode getStartNode() {
        return startNode;
    }
}
