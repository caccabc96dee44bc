package routing;

import com.brinovo.android.backspin.navigation.model.graph.Graph;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;

import java.util.List;

/**
 * A path finding algorithm
 */
public interface PathFinder {

    /**
     * Finds a path between two connected nodes
     *
     * @param graph  the graph to search for the fastest path
     * @param source the source node.
     * @param target the target. One of many possible targets.
     * @return the path to the given target via the shortest way
     */
    List<GraphNode> findPath(Graph graph, GraphNode source, GraphNode... target);
}
