package com.brinovo.android.backspin.navigation.model.graph;

import java.io.Serializable;

/**
 * A edge of the graph
 */
public class GraphEdge implements Serializable {

	/**
	 * With weight 1.0 the weighted distance equals the distance.
	 */
	public static final double DEFAULT_WEIGHT = 1.0;

	private GraphNode start;

	private GraphNode destination;

	private String type;

	private double distance;

	private double weight;

	private boolean barrierFree;

	/**
	 * Constructor
	 * 
	 * @param start
	 *            the start
	 * @param destination
	 *            the destination
	 * @param distance
	 *            the distance
	 */
	public GraphEdge(final GraphNode start, final GraphNode destination, final double distance) {
		// Type is null and the edge is barrier free.
		this(start, destination, DEFAULT_WEIGHT, distance);
	}

	/**
	 * Constructor
	 * 
	 * @param start
	 *            the start
	 * @param destination
	 *            the destination
	 * @param weight
	 *            the weight of the edge
	 * @param distance
	 *            the distance
	 */
	public GraphEdge(final GraphNode start, final GraphNode destination, final double weight, final double distance) {
		// Type is null.
		this(start, destination, weight, distance, true);
	}

	/**
	 * Constructor
	 * 
	 * @param start
	 *            the start
	 * @param destination
	 *            the destination
	 * @param weight
	 *            the weight of the edge
	 * @param distance
	 *            the distance
	 * @param barrierFree
	 *            barrier-free indicator
	 */
	public GraphEdge(final GraphNode start, final GraphNode destination, final double weight, final double distance,
			final boolean barrierFree) {
		this(start, destination, null, weight, distance, barrierFree);
	}

	/**
	 * Constructor
	 * 
	 * @param start
	 *            the start
	 * @param destination
	 *            the destination
	 * @param type
	 *            the type of the edge
	 * @param weight
	 *            the weight of the edge
	 * @param distance
	 *            the distance
	 * @param barrierFree
	 *            barrier-free indicator
	 */
	public GraphEdge(final GraphNode start, final GraphNode destination, final String type, final double weight,
			final double distance, final boolean barrierFree) {
		// The edge is directed from start to destination; the reverse direction needs its own
		// edge.
		this.start = start;
		this.destination = destination;
		this.type = type;
		this.distance = distance;
		this.weight = weight;
		this.barrierFree = barrierFree;
	}

	/**
	 * @return the destination
	 */
	public GraphNode getDestination() {
		return destination;
	}

	/**
	 * @return the distanceBetween
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * @return the start
	 */
	public GraphNode getStart() {
		return start;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the weight
	 */
	public double getWeight() {
		return weight;
	}

	/**
	 * @return calculated distance
	 */
	public double getWeightedDistance() {
		// Weight scales the distance for route costs, e.g. weight 1.5 on a distance of 20 gives
		// 30.
		return weight * distance;
	}

	public boolean isBarrierFree() {
		return barrierFree;
	}

	@Override
	public String toString() {
		// Produces text like "3 -> 7 : 12.5*1.0"; needs both ends to be non-null.
		return getStart().getNavigationPointId() + " -> " + getDestination().getNavigationPointId() + " : " + distance
				+ "*" + weight;
	}
}
