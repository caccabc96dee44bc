/*
 * Like the edge match but holding the single matched graph node; difference, distance and position
 * go straight to LocationMatch and are kept there.
 */
package matching;

import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;

/**
 * A match on a node itself.
 */
public class NodeMatch extends LocationMatch {
    private final GraphNode node;

    public NodeMatch(double difference, double distance, LatLng position, GraphNode node) {
        super(difference, distance, position);
        this.node = node;
    }

    public GraphNode getNode() {
        return node;
    }
}
