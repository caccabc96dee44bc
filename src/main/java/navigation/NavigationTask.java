/*
 * Plans a walking route through an indoor graph that visits groups of locations in turn, and keeps
 * it current as new positions arrive. The constructor starts loading the graph asynchronously.
 * Once it is loaded, requestRoute runs a RouteCalculationTask. That task either snaps the position
 * onto the current route and cuts off the walked part, or inserts the position and every group
 * location into the graph and chains shortest paths from group to group. The graph, the route node
 * list and the location maps are shared state changed by the background task. Results go out
 * through NavigationCallback and the optional listeners, which also report reached groups, snapped
 * positions and the end of navigation.
 */
package navigation;

import android.os.AsyncTask;

import locations.LocationList;
import matching.EdgeMatch;
import matching.LocationMatch;
import matching.NodeMatch;
import routing.Route;
import routing.PathFinder;
import routing.PathSimplifier;
import routing.ShortestPathFinder;
import routing.LocationMatcher;

import com.brinovo.android.backspin.common.config.GlobalConfig;
import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.MapUtil;
import com.brinovo.android.backspin.common.utils.collection.CollectionUtil;
import com.brinovo.android.backspin.common.utils.collection.Finder;
import com.brinovo.android.backspin.navigation.model.graph.Graph;
import com.brinovo.android.backspin.navigation.model.graph.GraphEdge;
import com.brinovo.android.backspin.navigation.model.graph.GraphNode;
import com.brinovo.android.backspin.navigation.task.NavigationFinishedListener;
import com.brinovo.android.backspin.navigation.task.NavigationStartedListener;
import com.brinovo.android.backspin.navigation.task.PositionSnappedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationTask {
    /**
     * Supplies the graph through requestGraph and the global configuration used for defaults.
     */
    private NavigationGraphManager context;
    /**
     * All groups the route must visit, in the given order; setCurrentLocation links against all of
     * them, even groups already reached.
     */
    private List<LocationList> locationGroups;
    /**
     * Last route handed to a NavigationCallback; null until the first one and again after a failed
     * calculation, which also disables the distance-based skip in requestRoute.
     */
    private Route currentRoute;

    private NavigationFinishedListener finishedListener;
    private NavigationStartedListener startedListener;
    private LocationsCallback locationsListener;
    private PositionSnappedListener snappedListener;
    /**
     * The running calculation, cleared when it finishes or is cancelled; cancelCalculation acts on
     * it.
     */
    private RouteCalculationTask calculationTask;

    private Graph graph;
    private PathSimplifier helper;
    /**
     * Node list of the latest calculation; applySnap trims it and findLocation matches positions
     * against it.
     */
    private List<GraphNode> route;
    private PathFinder router;
    /**
     * Matcher over the whole graph, built once the graph loads, used to place locations as node or
     * edge matches.
     */
    private LocationMatcher graphIndex;
    /**
     * Node for each registered location: a new node for an edge match, the existing node for a
     * node match, absent otherwise.
     */
    private Map<IndoorLocation, GraphNode> nodesByLocation;
    /**
     * Match result per registered location; removeLocation and linkLocations read it to tell edge
     * matches from node matches.
     */
    private Map<IndoorLocation, LocationMatch> locationStates;
    /**
     * Location whose node serves as the start of the route; each full calculation replaces it.
     */
    private IndoorLocation currentLocation;
    /**
     * Groups not yet reached, a copy of locationGroups that shrinks in checkGroupReached and is
     * re-sorted unless skipLookup is set.
     */
    private List<LocationList> remainingGroups;
    /**
     * Position of the last accepted request, compared with new ones in requestRoute and reused for
     * snapping.
     */
    private IndoorLocation lastLocation;
    /**
     * Set once the graph has loaded; before that requestRoute only stores its arguments in
     * pendingLocation and pendingListener, keeping only the latest pair.
     */
    private boolean ready;
    private IndoorLocation pendingLocation;
    private NavigationCallback pendingListener;

    /**
     * These thresholds and the flag fall back to global configuration values, when null, once the
     * graph loads.
     */
    private Double reachedDistance;
    private Double recalculateDistance;
    private Double snappingDistance;
    private Boolean optimiseRoute;

    private boolean skipLookup;
    private boolean barrierFree;

    public NavigationTask(
            NavigationGraphManager context,
            List<LocationList> locationGroups,
            NavigationStartedListener startedListener,
            NavigationFinishedListener finishedListener,
            LocationsCallback locationsListener,
            PositionSnappedListener snappedListener,
            boolean skipLookup,
            boolean barrierFree,
            Boolean optimizeRoute,
            Double reachedDistance,
            Double recalculateDistance,
            Double snappingDistance) {
        this.context = context;
        this.locationGroups = locationGroups;
        this.finishedListener = finishedListener;
        this.startedListener = startedListener;
        this.locationsListener = locationsListener;
        this.snappedListener = snappedListener;
        this.skipLookup = skipLookup;
        this.barrierFree = barrierFree;
        this.optimiseRoute = optimizeRoute;
        this.reachedDistance = reachedDistance;
        this.recalculateDistance = recalculateDistance;
        this.snappingDistance = snappingDistance;

        // The graph loads in the background, so requestRoute may be called before it is ready;
        // such a call is queued.
        loadGraph();
    }

    /**
     * Load graph asynchronously
     */
    private void loadGraph() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // barrierFree selects which graph is requested; everything below runs in the
                // listener once the graph exists.
                context.requestGraph(barrierFree, new NavigationGraphManager.GraphGeneratedListener() {
                    @Override
                    public void onGraphGenerated(Graph result) {
                        GlobalConfig global = context.getConfigurationManager().getGlobal();
                        graph = result;
                        helper = new PathSimplifier();
                        graphIndex = new LocationMatcher(graph.getRegions(), graph.getNodes());
                        router = new ShortestPathFinder();

                        // Copied so reaching groups can shrink this list without altering
                        // locationGroups.
                        remainingGroups = new ArrayList<>(locationGroups);

                        if(reachedDistance == null) {
                            reachedDistance = global.getDestinationReachedDistance().getValue();
                        }
                        if(recalculateDistance == null) {
                            recalculateDistance = global.getDestinationReachedDistance().getValue();
                        }
                        if(snappingDistance == null) {
                            snappingDistance = global.getRoutePathSnappingThresholdDistance().getValue();
                        }
                        if(optimiseRoute == null) {
                            optimiseRoute = global.getRouteOptimisationEnabled().getValue();
                        }

                        // Set only after every field above is assigned, because requestRoute uses
                        // them once ready is true; a request queued meanwhile is replayed here.
                        ready = true;
                        if(pendingLocation != null && pendingListener != null) {
                            requestRoute(pendingLocation, pendingListener);
                            pendingLocation = null;
                            pendingListener = null;
                        }
                    }
                });
            }
        });
    }

    public List<GraphNode> getRoute() {
        // Returns the live node list, null before the first calculation; applySnap may later
        // replace it with a trimmed view.
        return route;
    }

    public LocationMatch findLocation(IndoorLocation location) {
        // Matching against the route's nodes rather than the whole graph gives the nearest point
        // on the planned path.
        LocationMatcher index = new LocationMatcher(graph.getRegions(), route);
        return index.match(location);
    }

    /**
     * Start a asynchronous calculation of a route.
     */
    public void requestRoute(IndoorLocation destination, NavigationCallback callback) {
        // Only the latest request made before loading is kept; earlier callbacks are never called.
        if(!ready) {
            pendingLocation = destination;
            pendingListener = callback;
            return;
        }

        // A request that cancelled a running calculation is always recalculated; otherwise a move
        // shorter than recalculateDistance from the last accepted position is dropped without
        // calling the callback, e.g. with a threshold of 5, a point 3 away is ignored.
        if (!cancelCalculation()) {
            if (lastLocation != null && currentRoute != null) {
                if (lastLocation.getDistanceTo(destination) < recalculateDistance) {
                    return;
                }
            }
        }

        // Recorded before the task starts because snapCurrentLocation reads lastLocation, not
        // destination.
        lastLocation = destination;
        calculationTask = new RouteCalculationTask(destination, callback);
        calculationTask.execute();
    }

    /**
     * Cancels currently running route calculation task
     *
     * @return true, if calculation was cancelled
     */
    public boolean cancelCalculation() {
        // Returns false when no task exists or it is already cancelled; cancel(true) may interrupt
        // doInBackground, and calculateRoute also checks isCancelled between groups.
        if (calculationTask != null && !calculationTask.isCancelled()) {
            return calculationTask.cancel(true);
        }
        return false;
    }

    /**
     * Runs one route request: doInBackground computes result off the main thread and onPostExecute
     * delivers it on the main thread, unless cancelled, in which case onCancelled runs instead.
     */
    private class RouteCalculationTask extends AsyncTask<Void, Void, Void> {

        private IndoorLocation destination;
        private NavigationCallback callback;
        /**
         * Stays null when no route could be calculated, which onPostExecute reports as route not
         * found.
         */
        private Route result;

        public RouteCalculationTask(IndoorLocation destination, NavigationCallback callback) {
            this.destination = destination;
            this.callback = callback;
        }

        /**
         * Snap current initial position
         */
        private LocationMatch snapCurrentLocation() {
            // Snapping needs a delivered route, so the first request always takes the full
            // calculation.
            if (currentRoute == null) return null;

            LocationMatch location = findLocation(lastLocation);
            if (location == null) return null;

            // Accepted only when the nearest route point is within snappingDistance of the
            // position; farther away, the route is recalculated from scratch.
            if (location.getPosition().distanceTo(lastLocation.getLatLng()) <= snappingDistance) {
                return location;
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Snap onto the current route if possible, otherwise calculate a new route
            LocationMatch location = snapCurrentLocation();
            // A successful snap reuses the existing route without a new path search.
            if (location != null) {
                applySnap(location);
            }
            else {
                calculateRoute();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            Logger.Navigation.i("NavigationTaskInternal calculation cancelled");
            // With the field cleared, cancelCalculation returns false for this task afterwards.
            calculationTask = null;
        }

        /**
         * Cut the current route at the snapped position and build the remaining route.
         */
        private void applySnap(LocationMatch location) {
            GraphNode pivot;
            // A node match cuts the route at an existing node.
            if (location instanceof NodeMatch) {
                pivot = ((NodeMatch) location).getNode();
            }
            else {
                // For an edge match a pivot node is spliced between the edge's two nodes: both
                // become its neighbours and lose their direct neighbour link. No GraphEdge is
                // created here; buildRoute computes a direct distance for pairs without one.
                EdgeMatch intersection = (EdgeMatch) location;
                pivot = new GraphNode(location.getPosition().getLatitude(), location.getPosition().getLongitude(), intersection.getFirstNode().getRegion());
                pivot.getNeighbours().add(intersection.getFirstNode());
                pivot.getNeighbours().add(intersection.getSecondNode());
                intersection.getFirstNode().getNeighbours().add(pivot);
                intersection.getSecondNode().getNeighbours().add(pivot);
                intersection.getFirstNode().getNeighbours().remove(intersection.getSecondNode());
                intersection.getSecondNode().getNeighbours().remove(intersection.getFirstNode());
                int startNodeIndex = route.indexOf(intersection.getFirstNode());
                int destinationNodeIndex = route.indexOf(intersection.getSecondNode());
                // Both nodes must be on the current route, otherwise an Error, not an exception,
                // is thrown.
                if (startNodeIndex == -1 || destinationNodeIndex == -1) {
                    throw new Error("intersection nodes not on navigation graph");
                }
                // The pivot goes right after the earlier of the two nodes, e.g. indices 3 and 4
                // put it at index 4, between them.
                route.add(Math.min(startNodeIndex, destinationNodeIndex) + 1, pivot);
            }

            // Dropping everything before the pivot removes the part already walked; route becomes
            // a view of the old list.
            route = route.subList(route.indexOf(pivot), route.size());
            result = buildRoute(route);
            if(snappedListener != null) {
                // The snapped position takes its level from the requested position.
                snappedListener.onPositionSnapped(new IndoorLocation(location.getPosition(), lastLocation.getLevel()));
            }
        }

        private void calculateRoute() {
            // Start calculation
            Logger.Navigation.i("NavigationTaskInternal calculation started");
            // Location nodes for all groups are inserted into the graph once, on the first full
            // calculation; setCurrentLocation depends on the maps this creates.
            initIfNeeded();
            // Replace the previous location in the graph
            setCurrentLocation(destination);

            // Recompute the remaining groups unless the lookup is skipped
            if (!skipLookup) {
                // The visiting order is re-sorted from the new start; with skipLookup the given
                // order is kept.
                remainingGroups = helper.sortedByDistance(destination, remainingGroups);
            }

            route = new ArrayList<>();
            // The requested position is the route's start node, not its end.
            route.add(nodesByLocation.get(destination));
            // Look through graph
            GraphNode currentNode = nodesByLocation.get(destination);
            // A position that matched neither a node nor an edge has no node, so result stays null
            // and the route is reported not found.
            if (currentNode == null) {
                return;
            }

            for (LocationList locationGroup : remainingGroups) {
                if (isCancelled()) {
                    return;
                }
                List<GraphNode> locationNodes = nodesOf(locationGroup);
                // Stops at the first group containing the start node, leaving any later groups out
                // of this route.
                if (locationNodes.contains(currentNode)) {
                    Logger.Navigation.d("StartNode equals DestinationNode, returning NavigationRouteInternal with a single NavigationStepInternal");
                    result = singleNodeRoute(currentNode);
                    return;
                }

                // Path from the current node to whichever node of the group the finder picks; the
                // next leg starts from this leg's last node.
                List<GraphNode> subRoute = router.findPath(
                        graph,
                        currentNode,
                        CollectionUtil.toArray(GraphNode.class, locationNodes));
                // One unreachable group fails the whole calculation, leaving result null.
                if (subRoute == null) {
                    return;
                }
                route.addAll(subRoute);
                currentNode = route.get(route.size() - 1);
            }
            // Optimise route if enabled
            if (optimiseRoute) {
                // optimiseRoute is non-null here because loadGraph filled it before setting ready.
                route = helper.simplify(route);
            }

            result = buildRoute(route);
        }

        @Override
        protected void onPostExecute(Void res) {
            // Runs on the main thread; the order matters because a reached last group ends
            // navigation before any route is delivered.
            Logger.Navigation.i("NavigationTaskInternal calculation finished");

            if (result != null) {
                // Immediately checks whether group was reached
                checkGroupReached(result);
                // When no groups remain and a finished listener exists, the callback is not called
                // for this route.
                if (finishIfNoGroups()) {
                    return;
                }

                if(snappedListener != null && destination != null) {
                    // The snapped point is the requested position matched onto the new route's
                    // nodes.
                    LatLng snapped = findLocation(destination).getPosition();
                    snappedListener.onPositionSnapped(new IndoorLocation(snapped, destination.getLevel()));
                }

                // A route without segments, as buildRoute returns for fewer than two nodes, is
                // dropped without any callback.
                if (result.getSegments().size() > 0) {
                    // The started listener fires only for the first delivered route.
                    boolean start = currentRoute == null;
                    currentRoute = result;
                    callback.onRouteFound(currentRoute);
                    if(startedListener != null && start) {
                        startedListener.onNavigationStarted();
                    }
                }
            } else {
                Logger.Navigation.w(barrierFree ? "NavigationTaskInternal could not calculate a route - Maybe no barrier free round possible?" : "NavigationTaskInternal could not calculate a route");
                // Clearing the route makes the next request recalculate regardless of distance and
                // turns off snapping until a route is found again.
                currentRoute = null;
                callback.onRouteNotFound();
            }
            calculationTask = null;
        }
    }

    /**
     * Checks if the first group in remaining locations is within reached distance so it can be
     * skipped next time.
     */
    private void checkGroupReached(Route routeToCheck) {
        // Precondition: remainingGroups is non-empty.
        LocationList firstGroup = remainingGroups.get(0);
        Route shortestRoute = null;
        // Unmatched locations give null nodes and are skipped; the first node at which the route
        // can be truncated decides the remaining length.
        for (GraphNode node : nodesOf(firstGroup)) {
            if(node == null) {
                continue;
            }
            shortestRoute = routeToCheck.truncateAt(new IndoorLocation(node.getLatLng(), node.getLevel().getLevelNumber()));
            if (shortestRoute != null) {
                break;
            }
        }

        // The group counts as reached when no node cut the route or the route up to it is at most
        // reachedDistance long, e.g. 7 against 10. It is then dropped, its inserted nodes leave
        // the graph and the listener is told.
        if (shortestRoute == null || shortestRoute.getLength() <= reachedDistance) {
            remainingGroups.remove(firstGroup);
            removeGroup(firstGroup);
            if(locationsListener != null) {
                locationsListener.onLocations(firstGroup);
            }
        }
    }

    /**
     * Check if last group was reached and no more requests are necessary.
     *
     * @return True, when last group was reached.
     */
    private boolean finishIfNoGroups() {
        // With no finished listener, the caller carries on even when every group is reached.
        if (finishedListener != null && remainingGroups.size() == 0) {
            finishedListener.onNavigationFinished();
            return true;
        }
        return false;
    }

    /**
     * Build route consisting of steps between graph nodes from given route.
     */
    private Route buildRoute(List<GraphNode> route) {
        // Makes one segment per consecutive node pair, so n nodes give n - 1 segments and fewer
        // than two give an empty route.
        List<RouteSegment> result = new ArrayList<>();
        GraphNode previous = null;
        for (GraphNode current : route) {
            // Create a instruction for the last segment connecting two steps
            if (previous != null) {
                GraphEdge edge = graph.getEdgeBetweenNodes(previous, current);
                // Fall back to a direct edge if the graph has none
                if (edge == null) {
                    double distance = previous.getLatLng().distanceTo(current.getLatLng());
                    edge = new GraphEdge(previous, current, distance);
                }
                // 4km/h walking speed (1.11m/s)
                long duration = Math.round(edge.getWeightedDistance() / 0.0011111);
                IndoorLocation from = new IndoorLocation(previous.getLatLng(), previous.getLevel().getLevelNumber());
                IndoorLocation to = new IndoorLocation(current.getLatLng(), current.getLevel().getLevelNumber());
                // The duration divides the weighted distance by 0.0011111, about a factor of 900:
                // a weighted distance of 0.1 gives round(90.0009) = 90.
                result.add(
                        new RouteSegment(
                                // distance and duration
                                edge.getDistance(), duration,
                                // start and end position
                                from, to,
                                GeoUtilsKt.bearingTo(from, to),
                                edge.getType(),
                                true,
                                edge.getWeight()));
            }
            previous = current;
        }

        return new Route(result);
    }

    /**
     * Creates a localised route with one localised node/step.
     */
    private Route singleNodeRoute(GraphNode node) {
        List<RouteSegment> instructions = new ArrayList<>();
        IndoorLocation location = new IndoorLocation(node.getLatLng(), node.getLevel().getLevelNumber());
        // One zero-length segment from the node to itself, so onPostExecute sees a non-empty route
        // and delivers it.
        instructions.add(new RouteSegment(0.0, 0L, location, location, 0.0, null, true, 1.0));
        return new Route(instructions);
    }

    /**
     * Replace the previous current location in the graph with the given one.
     */
    private void setCurrentLocation(IndoorLocation location) {
        // Remove previous location
        if (currentLocation != null) {
            // Removing first keeps at most one start node in the graph; a node-matched start
            // stays, since it belongs to the original graph.
            removeLocation(currentLocation);
        }
        currentLocation = location;
        // Needs the maps from initLocations, so initIfNeeded must have run.
        registerLocation(currentLocation);

        // Connect with location groups
        for (LocationList group : locationGroups) {
            // Links the start to every location in all groups, including reached ones; only pairs
            // on the same edge get connected.
            for (IndoorLocation other : group.getLocations()) {
                linkLocations(location, other);
            }
        }
    }

    /**
     * Initialise location nodes.
     */
    private void initLocations() {
        locationStates = new HashMap<>();
        nodesByLocation = new HashMap<>();

        for (LocationList group : locationGroups) {
            locateAll(group);
        }
    }

    /**
     * Initialise location nodes if needed.
     */
    private void initIfNeeded() {
        // locationStates doubles as the initialised flag.
        if (locationStates == null) {
            initLocations();
        }
    }

    /**
     * Locate all locations of group and insert result into graph.
     */
    private List<LocationMatch> locateAll(LocationList group) {
        List<LocationMatch> states = new ArrayList<>();
        for (IndoorLocation location : group.getLocations()) {
            states.add(registerLocation(location));
        }
        return states;
    }

    /**
     * Creates a node for a given location.
     */
    private LocationMatch registerLocation(IndoorLocation location) {
        // Matches against the whole graph, including nodes inserted for earlier locations.
        LocationMatch state = graphIndex.match(location);
        locationStates.put(location, state);

        // Any other match, such as null, leaves the location without a node.
        if (state instanceof EdgeMatch) {
            GraphNode node = createNode((EdgeMatch) state);
            nodesByLocation.put(location, node);
        }
        else if(state instanceof NodeMatch){
            nodesByLocation.put(location, (((NodeMatch) state).getNode()));
        }
        return state;
    }

    /**
     * Insert a node for a position on an edge into the graph.
     */
    private GraphNode createNode(EdgeMatch intersection) {
        // Position on the edge between the two nodes
        GraphNode node = new GraphNode(
                intersection.getPosition().getLatitude(), intersection.getPosition().getLongitude(),
                intersection.getFirstNode().getRegion());
        // Store closest intersections nodes
        node.getNeighbours().add(intersection.getFirstNode());
        node.getNeighbours().add(intersection.getSecondNode());
        // Connect to new node
        intersection.getFirstNode().getNeighbours().add(node);
        intersection.getSecondNode().getNeighbours().add(node);
        // Connect paths in new node
        intersection.getSecondNode().getEdgesToNeighbours().add(createEdge(intersection.getSecondNode(), node));
        // Four directed edges are added, one each way per end node; the edge between the two end
        // nodes stays in place.
        intersection.getFirstNode().getEdgesToNeighbours().add(createEdge(intersection.getFirstNode(), node));
        node.getEdgesToNeighbours().add(createEdge(node, intersection.getFirstNode()));
        node.getEdgesToNeighbours().add(createEdge(node, intersection.getSecondNode()));
        // Add node to graph
        graph.getNodes().add(node);

        return node;
    }

    /**
     * Remove location from graph and all associated data.
     */
    private void removeLocation(IndoorLocation location) {
        LocationMatch state = locationStates.get(location);
        locationStates.remove(location);

        // Only edge-matched nodes are removed from the graph; node matches point at original graph
        // nodes, which must stay.
        if (state instanceof EdgeMatch) {
            removeNode(nodesByLocation.get(location));
        }

        nodesByLocation.remove(location);
    }

    /**
     * Remove location group from graph and associated data.
     */
    private void removeGroup(LocationList group) {
        for (IndoorLocation location : group.getLocations()) {
            removeLocation(location);
        }
    }

    /**
     * Remove graph node and referenced data from graph.
     */
    private void removeNode(final GraphNode node) {
        // Remove references to node
        for (GraphNode neighbour : node.getNeighbours()) {
            // Drops the neighbour's back-reference and its first edge leading to this node.
            neighbour.getNeighbours().remove(node);
            // Search for edge to current node and remove it
            GraphEdge toRemove = CollectionUtil.find(neighbour.getEdgesToNeighbours(), new Finder<GraphEdge>() {
                public boolean match(GraphEdge edge) {
                    return edge.getDestination().equals(node);
                }
            });
            neighbour.getEdgesToNeighbours().remove(toRemove);
        }
        // Remove references from node
        for (GraphEdge edge : new ArrayList<GraphEdge>(graph.getEdges())) {
            // Loops over a copy so edges can be removed from graph.getEdges() during the scan.
            if (edge.getStart().equals(node) || edge.getDestination().equals(node)) {
                graph.getEdges().remove(edge);
            }
        }
        graph.getNodes().remove(node);
    }

    /**
     * Create graph edge and add to graph.
     */
    private GraphEdge createEdge(GraphNode a, GraphNode b) {
        // Weighted by the distance between the two positions; the caller must add the edge to a
        // node's own list.
        GraphEdge edge = new GraphEdge(a, b, MapUtil.distanceBetweenLatLng(a.getLatLng(), b.getLatLng()));
        graph.getEdges().add(edge);
        return edge;
    }

    /**
     * Connect the nodes of two locations lying on the same edge.
     */
    private void linkLocations(IndoorLocation source, IndoorLocation target) {
        LocationMatch sourceState = locationStates.get(source);
        LocationMatch targetState = locationStates.get(target);
        // Only two edge matches on the same edge, in either direction, are linked, so two points
        // on one edge can reach each other without going through its end nodes.
        if (sourceState instanceof EdgeMatch && targetState instanceof EdgeMatch) {
            EdgeMatch _sourceState = (EdgeMatch) sourceState;
            if (_sourceState.getFirstNode().equals(((EdgeMatch) targetState).getFirstNode())
                    && _sourceState.getSecondNode().equals(((EdgeMatch) targetState).getSecondNode())
                    || _sourceState.getFirstNode().equals(((EdgeMatch) targetState).getSecondNode())
                    && _sourceState.getSecondNode().equals(((EdgeMatch) targetState).getFirstNode())) {

                GraphNode sourceNode = nodesByLocation.get(source);
                GraphNode targetNode = nodesByLocation.get(target);
                // Connect
                sourceNode.getNeighbours().add(targetNode);
                // The link runs from source to target only; target gets no neighbour or edge back.
                GraphEdge edge = new GraphEdge(sourceNode, targetNode, MapUtil.distanceBetweenLatLng(sourceNode.getLatLng(), targetNode.getLatLng()));
                sourceNode.getEdgesToNeighbours().add(edge);
                graph.getEdges().add(edge);
            }
        }
    }

    /**
     * Returns all nodes that represent a location in a location group.
     */
    private List<GraphNode> nodesOf(LocationList locationGroup) {
        // One entry per location in group order, with null for unmatched locations.
        List<GraphNode> result = new ArrayList<>();
        for (IndoorLocation location : locationGroup.getLocations()) {
            result.add(nodesByLocation.get(location));
        }
        return result;
    }
}
