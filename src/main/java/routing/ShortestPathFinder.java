/*
 * Finds the cheapest route from a source node to whichever of several targets is nearest by summed
 * edge weight. findPath resets the instance fields, then calls expandFrontier repeatedly; each
 * round relaxes the outgoing edges of nodes whose route improved in the previous round and tracks
 * the cheapest route reaching any target.
 */
package routing;

import com.brinovo.android.backspin.navigation.model.graph.Graph;
import com.brinovo.android.backspin.navigation.model.graph.GraphEdge;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple shortest path finding algorithm
 */
public class ShortestPathFinder implements PathFinder {

    HashMap<GraphNode, Route> routes;

    List<GraphNode> targets;

    List<GraphNode> frontier;

    Route bestRoute;

    List<GraphEdge> edges;

    @Override
    public List<GraphNode> findPath(Graph graph, GraphNode source, GraphNode... target) {

        targets = new LinkedList<>(Arrays.asList(target));

        frontier = new LinkedList<>();
        frontier.add(source);

        edges = graph.getEdges();

        bestRoute = null;

        routes = new HashMap<>();
        routes.put(source, new Route(source));

        // Rounds continue until no relaxation improves any node's route, which leaves the next
        // frontier empty.
        while (!frontier.isEmpty()) {
            expandFrontier();
        }

        if (bestRoute == null)
            return null;
        else {
            // the returned path does not include the source
            bestRoute.getNodes().remove(0);
            return bestRoute.getNodes();
        }
    }

    private void expandFrontier() {
        List<GraphNode> newFrontier = new ArrayList<>();

        for (GraphNode n : frontier) {
            // Do not expand from targets
            if (isTarget(n))
                continue;

            for (GraphEdge e : n.getEdgesToNeighbours()) {
                GraphNode node = e.getDestination();
                // A candidate costs the predecessor's distance plus the edge weight, e.g. 3 + 2 =
                // 5; it replaces a stored route of 6 but not one of 5, since the comparison is
                // strict.
                Route r = new Route(routes.get(n), node, e.getWeightedDistance());
                Route existingRoute = routes.get(node);
                if (existingRoute == null || r.getDistance() < existingRoute.getDistance()) {
                    // Several frontier nodes may improve the same node in one round, but it is
                    // queued only once.
                    if (!newFrontier.contains(node))
                        newFrontier.add(node);
                    routes.put(node, r);
                    // A target's improved route becomes the answer only when it beats the best
                    // target route so far.
                    if (isTarget(node) && (bestRoute == null || (r.getDistance() < bestRoute.getDistance())))
                        bestRoute = r;
                }
            }
        }

        frontier = newFrontier;
    }

    private boolean isTarget(GraphNode n) {
        return targets.contains(n);
    }

    /**
     * A simple route
     */
    public class Route {

        private ArrayList<GraphNode> nodes;

        private double distance;

        public Route(GraphNode source) {
            nodes = new ArrayList<>();
            nodes.add(source);
            distance = 0;
        }

        public ArrayList<GraphNode> getNodes() {
            return nodes;
        }

        public double getDistance() {
            return distance;
        }

        public Route(Route existingRoute, GraphNode target, double addDistance) {
            this.nodes = new ArrayList<>(existingRoute.getNodes());
            nodes.add(target);
            this.distance = existingRoute.getDistance() + addDistance;
        }
    }
}
