package com.brinovo.android.backspin.navigation.model.graph;

import com.brinovo.android.backspin.common.model.navigation.NavigationGraph;
import com.brinovo.android.backspin.common.model.navigation.NavigationPointNeighbourDetail;

import java.util.List;

/**
 * A simple graph implementation which only contains barrier free edges.
 */
public class BarrierFreeGraph extends Graph {

	/**
	 * Constructor for the graph class
	 * 
	 * @param regions
	 *            the regions
	 */
	public BarrierFreeGraph(final List<NavigationGraph> regions) {
		super(regions);
	}

	@Override
	protected boolean acceptsNeighbour(final NavigationPointNeighbourDetail neighbourDetail) {
		// A link without a detail counts as barrier free, which matches the barrier-free flag
		// createEdge gives such edges.
		return neighbourDetail == null || neighbourDetail.isBarrierFree();
	}
}
