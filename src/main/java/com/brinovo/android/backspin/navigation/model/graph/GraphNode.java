package com.brinovo.android.backspin.navigation.model.graph;

import com.brinovo.android.backspin.common.model.navigation.Level;
import com.brinovo.android.backspin.common.model.navigation.Region;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.position.Point;

import java.util.LinkedList;
import java.util.List;

/**
 * A node of the graph
 */
public class GraphNode {

	/**
	 * Null for nodes made without an id; such nodes cannot go through the Graph copy constructor.
	 */
	private Integer navigationPointId;

	private List<GraphEdge> edgesToNeighbours;

	private List<GraphNode> neighbours;

	private IndoorLocation indoorLocation;

	private Region region;

	private Point point;

	/**
	 * Lists start empty, so the getters return null only after a setter was given null.
	 */
	private GraphNode() {
		edgesToNeighbours = new LinkedList<GraphEdge>();
		neighbours = new LinkedList<GraphNode>();
	}

	/**
	 * @return the edgesToNeighbours
	 */
	public List<GraphEdge> getEdgesToNeighbours() {
		return edgesToNeighbours;
	}

	/**
	 * @return the indoor location
	 */
	public IndoorLocation getIndoorLocation() {
		return indoorLocation;
	}

	/**
	 * @return the location
	 */
	public LatLng getLatLng() {
		// The location is always set by the public constructors.
		return indoorLocation.getLatLng();
	}

	/**
	 * @return the level
	 */
	public Level getLevel() {
		return getRegion().getLevel();
	}

	/**
	 * @return the navigationPointId
	 */
	public Integer getNavigationPointId() {
		return navigationPointId;
	}

	/**
	 * @return the neighbours
	 */
	public List<GraphNode> getNeighbours() {
		return neighbours;
	}

	/**
	 * @return the point
	 */
	public Point getPoint() {
		return point;
	}

	/**
	 * @return the region
	 */
	public Region getRegion() {
		return region;
	}

	/**
	 * @param edgesToNeighbours
	 *            the edgesToNeighbours to set
	 */
	public void setEdgesToNeighbours(final List<GraphEdge> edgesToNeighbours) {
		// Keeps the given list itself; later changes to that list show up here.
		this.edgesToNeighbours = edgesToNeighbours;
	}

	/**
	 * @param neighbours
	 *            the neighbours to set
	 */
	public void setNeighbours(final List<GraphNode> neighbours) {
		this.neighbours = neighbours;
	}

	/**
	 * Constructor
	 * 
	 * @param latitude
	 *            the latitude
	 * @param longitude
	 *            the longitude
	 */
	public GraphNode(final double latitude, final double longitude, final Region region) {
		// This node has no navigation point id.
		this(null, latitude, longitude, region);
	}

	/**
	 * Constructor
	 * 
	 * @param navigationPointId
	 *            the navigationPointId
	 * @param latitude
	 *            the latitude
	 * @param longitude
	 *            the longitude
	 * @param region
	 *            the region this point belongs to
	 */
	public GraphNode(final Integer navigationPointId, final double latitude,
	                 final double longitude, final Region region) {
		this();
		this.navigationPointId = navigationPointId;
		// A null region or level fails here, so every node has a region.
		indoorLocation = new IndoorLocation(new LatLng(latitude, longitude),
				region.getLevel().getLevelNumber());
		this.region = region;
		// The point is derived once and does not follow later location changes.
		point = indoorLocation.getLatLng().getPoint2D();
	}
}
