/*
 * Builds a directed routing graph of GraphNode and GraphEdge objects in one of three ways: from
 * navigation regions, from ready node and edge lists, or as a copy of another graph. The region
 * path runs in two passes. First every navigation point becomes a node indexed by id in nodeById.
 * Then each point's neighbour links are resolved through that index into edges, so all nodes must
 * exist before any link is resolved. Subclasses filter which neighbours become edges by overriding
 * acceptsNeighbour, which runs during construction, so an override cannot rely on fields its own
 * constructor sets. Each node keeps its outgoing edges, and the graph keeps every edge for
 * lookups.
 */
package com.brinovo.android.backspin.navigation.model.graph;

import android.util.SparseArray;

import com.brinovo.android.backspin.common.model.navigation.NavigationGraph;
import com.brinovo.android.backspin.common.model.navigation.NavigationPoint;
import com.brinovo.android.backspin.common.model.navigation.NavigationPointNeighbourDetail;
import com.brinovo.android.backspin.common.model.navigation.NavigationPointNeighbourLink;
import com.brinovo.android.backspin.common.model.navigation.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple graph implementation
 */
public class Graph {

	private List<GraphNode> nodes;

	private List<GraphEdge> edges;

	private List<Region> regions;

	/**
	 * Maps a navigation point id to its node; neighbour links and copied edges are resolved
	 * through this index.
	 */
	private SparseArray<GraphNode> nodeById;

	/**
	 * Only creates empty collections; regions stays null unless initRegions runs, so a graph built
	 * from node and edge lists returns null from getRegions.
	 */
	private Graph() {
		nodes = new ArrayList<GraphNode>();
		edges = new ArrayList<GraphEdge>();
		nodeById = new SparseArray<GraphNode>();
	}

	/**
	 * Scans the whole edge list for edges starting at this node, so the cost is one pass over all
	 * edges per node. The neighbour and edge lists stay index-aligned: edges A->B and A->C give A
	 * neighbours [B, C] and edges [A->B, A->C].
	 */
	private void linkNeighbours(final GraphNode node) {
		List<GraphNode> neighbours = new ArrayList<GraphNode>();
		List<GraphEdge> edgesToNeighbour = new ArrayList<GraphEdge>();
		for (GraphEdge edge : edges) {
			if (edge.getStart().equals(node)) {
				neighbours.add(edge.getDestination());
				edgesToNeighbour.add(edge);
			}
		}
		node.setNeighbours(neighbours);
		node.setEdgesToNeighbours(edgesToNeighbour);
	}

	private void linkRegionNeighbours(final Region... allRegions) {

		for (Region region : allRegions) {
			for (NavigationPoint navigationPoint : region.getNavigationPoints()) {

				GraphNode graphNode = nodeById.get(navigationPoint.getId());
				// addRegionNodes indexed every point of the same regions, so this lookup is
				// expected to hit; the assert is only checked when assertions are enabled.
				assert graphNode != null;

				Map<GraphNode, NavigationPointNeighbourDetail> neighbourMap = collectNeighbourDetails(navigationPoint);

				// neighbours
				List<GraphNode> nodeNeighbours = new ArrayList<GraphNode>(neighbourMap.keySet());
				graphNode.setNeighbours(nodeNeighbours);

				// edges
				List<GraphEdge> edgesToNeighbours = new ArrayList<GraphEdge>();
				// Builds one edge per accepted neighbour in the map's entry order, which matches
				// the keySet order used for the neighbour list, so both lists stay index-aligned.
				for (Map.Entry<GraphNode, NavigationPointNeighbourDetail> entry : neighbourMap.entrySet()) {
					GraphEdge edge = createEdge(graphNode, entry.getKey(), entry.getValue());
					edgesToNeighbours.add(edge);
				}
				// Edges also go into the shared list, so getEdgeBetweenNodes and the copy
				// constructor can see them.
				edges.addAll(edgesToNeighbours);

				graphNode.setEdgesToNeighbours(edgesToNeighbours);
			}
		}
	}

	/**
	 * First pass, one node per navigation point, tagged with its owning region; a repeated point
	 * id overwrites the earlier index entry, but both nodes stay in the nodes list.
	 */
	private void addRegionNodes(final Region... allRegions) {
		for (Region region : allRegions) {
			for (NavigationPoint navigationPoint : region.getNavigationPoints()) {
				GraphNode graphNode = new GraphNode(navigationPoint.getId(), navigationPoint.getLatitude(),
						navigationPoint.getLongitude(), region);
				nodes.add(graphNode);
				nodeById.put(navigationPoint.getId(), graphNode);
			}
		}

	}

	/**
	 * @return the edge between two nodes
	 */
	public GraphEdge getEdgeBetweenNodes(final GraphNode start, final GraphNode destination) {
		// Returns the first edge running from start to destination, or null; direction matters, so
		// B->A does not match A->B. Nodes compare by identity because GraphNode does not override
		// equals.
		for (GraphEdge edge : edges) {
			if (edge.getStart().equals(start) && edge.getDestination().equals(destination)) {
				return edge;
			}
		}
		return null;
	}

	/**
	 * @return the edges
	 */
	public List<GraphEdge> getEdges() {
		return edges;
	}

	/**
	 * @return the nodes
	 */
	public List<GraphNode> getNodes() {
		return nodes;
	}

	public List<Region> getRegions() {
		return regions;
	}

	/**
	 * Creates fresh nodes and edges with the same ids, coordinates, regions, types, weights,
	 * distances and barrier-free flags, so changing the copy's adjacency leaves the source
	 * untouched; the regions list itself is shared.
	 */
	public Graph(final Graph graph) {
		this.regions = graph.getRegions();
		this.nodeById = new SparseArray<GraphNode>();

		// copy nodes
		List<GraphNode> nodes = new ArrayList<GraphNode>();
		for (GraphNode node : graph.getNodes()) {
			GraphNode copiedNode = new GraphNode(node.getNavigationPointId(), node.getLatLng().getLatitude(), node
					.getLatLng().getLongitude(), node.getRegion());
			nodes.add(copiedNode);
			nodeById.put(copiedNode.getNavigationPointId(), copiedNode);
		}

		// copy edges
		List<GraphEdge> edges = new ArrayList<GraphEdge>();
		for (GraphEdge edge : graph.getEdges()) {
			// Resolving endpoints by id through the new index makes each copied edge point at
			// copied nodes, not the source's.
			GraphNode newStart = this.nodeById.get(edge.getStart().getNavigationPointId());
			GraphNode desctination = this.nodeById.get(edge.getDestination().getNavigationPointId());
			GraphEdge copiedEdge = new GraphEdge(newStart, desctination, edge.getType(), edge.getWeight(), edge
					.getDistance(), edge.isBarrierFree());
			edges.add(copiedEdge);

			// New nodes start with empty lists, so each node's adjacency is rebuilt in source edge
			// order.
			List<GraphNode> newStartNeighbours = newStart.getNeighbours();
			if (newStartNeighbours == null) {
				newStartNeighbours = new ArrayList<GraphNode>();
			}
			newStartNeighbours.add(desctination);
			newStart.setNeighbours(newStartNeighbours);

			List<GraphEdge> newEdgesToNeighbours = newStart.getEdgesToNeighbours();
			if (newEdgesToNeighbours == null) {
				newEdgesToNeighbours = new ArrayList<GraphEdge>();
			}
			newEdgesToNeighbours.add(copiedEdge);
			newStart.setEdgesToNeighbours(newEdgesToNeighbours);
		}

		this.nodes = new ArrayList<GraphNode>();
		this.edges = new ArrayList<GraphEdge>();

		this.nodes.addAll(nodes);
		this.edges.addAll(edges);
	}

	/**
	 * Every node must be indexed before linking, because a link may point at a point in a region
	 * that comes later.
	 */
	private void initRegions(final Region... regions) {
		this.regions = Arrays.asList(regions);
		addRegionNodes(regions);
		linkRegionNeighbours(regions);
	}

	/**
	 * Pairs each neighbour link with the detail whose neighbour has the same server id, or with
	 * null if none matches. Matched details are removed from a working copy, so two links with one
	 * id take two different details. Links [5, 7] with a detail only for 7 give {node5: null,
	 * node7: detail7}, filtered by acceptsNeighbour. Because the map is keyed by node, repeated
	 * links to one node keep only the last accepted detail.
	 */
	private Map<GraphNode, NavigationPointNeighbourDetail> collectNeighbourDetails(
			final NavigationPoint navigationPoint) {
		Map<GraphNode, NavigationPointNeighbourDetail> neighbourMap = new HashMap<GraphNode, NavigationPointNeighbourDetail>();

		List<NavigationPointNeighbourDetail> neighbourDetailsCopy = new ArrayList<NavigationPointNeighbourDetail>(
				navigationPoint.getDetailedNeighbours());

		NavigationPointNeighbourDetail neighbourDetail;
		for (NavigationPointNeighbourLink neighbour : navigationPoint.getNeighbourLinks()) {
			neighbourDetail = null;
			for (int i = 0; i < neighbourDetailsCopy.size(); i++) {
				if (neighbour.getServerId().equals(neighbourDetailsCopy.get(i).getNeighbour().getServerId())) {
					neighbourDetail = neighbourDetailsCopy.get(i);
					neighbourDetailsCopy.remove(i);
					break;
				}
			}

			// NavigationPointNeighbourLink link should always map onto
			// GraphNode
			GraphNode neighbourNode = nodeById.get(Integer.valueOf(neighbour.getServerId()));

			if (acceptsNeighbour(neighbourDetail)) {
				neighbourMap.put(neighbourNode, neighbourDetail);
			}
		}

		return neighbourMap;
	}

	/**
	 * Takes the detail's stored distance, or else the straight distance between the node
	 * coordinates. Weight falls back to DEFAULT_WEIGHT, and a missing detail gives a null type and
	 * counts as barrier-free. A detail with distance 12 and weight 2 gives a weighted distance of
	 * 24.
	 */
	private GraphEdge createEdge(final GraphNode currentNode, final GraphNode nextNode,
			final NavigationPointNeighbourDetail neighbourDetail) {
		double distance;
		if (neighbourDetail != null && neighbourDetail.getDistance() != null) {
			distance = neighbourDetail.getDistance();
		} else {
			distance = currentNode.getLatLng().distanceTo(nextNode.getLatLng());
		}
		return new GraphEdge(currentNode, nextNode, neighbourDetail != null ? neighbourDetail.getNeighbourType() : null,
				neighbourDetail != null && neighbourDetail.getWeight() != null ? neighbourDetail.getWeight()
						: GraphEdge.DEFAULT_WEIGHT, distance, neighbourDetail == null
						|| neighbourDetail.isBarrierFree());
	}

	/**
	 * Flattens the regions of every navigation graph, in list order, into one array for the
	 * varargs constructor.
	 */
	private static Region[] collectRegions(final List<NavigationGraph> navigationGraphs) {
		List<Region> regions = new ArrayList<Region>();
		for (NavigationGraph navigationGraph : navigationGraphs.toArray(new NavigationGraph[0])) {
			regions.addAll(navigationGraph.getRegions());
		}
		return regions.toArray(new Region[regions.size()]);
	}

	/**
	 * Initializes a graph from the two given lists of {@link GraphNode} and
	 * {@link GraphEdge}
	 * 
	 * @param nodes
	 *            region's graph nodes
	 * @param edges
	 *            graph edges, including edges between regions of the same level
	 *            (transitions) and edges between levels on the same position
	 *            (floor switches)
	 */
	public Graph(final List<GraphNode> nodes, final List<GraphEdge> edges) {
		// Builds adjacency only from the given edges. Edges whose start node is not in the node
		// list are kept but linked to no node.
		this();
		this.nodes.addAll(nodes);
		this.edges.addAll(edges);
		for (final GraphNode node : this.nodes) {
			this.linkNeighbours(node);
		}
	}

	/**
	 * Constructor for the graph class
	 * 
	 * @param regions
	 *            the regions
	 */
	public Graph(final Region... regions) {
		this();
		this.initRegions(regions);
	}

	/**
	 * Constructor for the graph class
	 * 
	 * @param navigationGraphs
	 *            navigation graphs
	 */
	public Graph(final List<NavigationGraph> navigationGraphs) {
		this(Graph.collectRegions(navigationGraphs));
	}

	/**
	 * Override this method in order to create graphs with restrictions, e.g.
	 * barrier-free regions
	 * 
	 * @param neighbourDetail
	 *            the neighbour detail, which could also be null, to be tested
	 * @return acceptance of a neighbour
	 */
	protected boolean acceptsNeighbour(final NavigationPointNeighbourDetail neighbourDetail) {
		// Accepts every neighbour, including those without a detail.
		return true;
	}
}
