/*
 * Adds to the shared match data (difference, distance and matched position, kept by LocationMatch)
 * the two graph nodes that bound the matched edge; the getters return the stored nodes as given to
 * the constructor.
 */
package matching;

import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;

/**
 * A match on the edge between two nodes.
 */
public class EdgeMatch extends LocationMatch {
    private final GraphNode firstNode;
    private final GraphNode secondNode;

    public EdgeMatch(double difference, double distance, LatLng position, GraphNode firstNode, GraphNode secondNode) {
        super(difference, distance, position);
        this.firstNode = firstNode;
        this.secondNode = secondNode;
    }

    public GraphNode getFirstNode() {
        return firstNode;
    }

    public GraphNode getSecondNode() {
        return secondNode;
    }
}
