/*
 * Builds the routing graph and a barrier-free variant from navigation graph data on a background
 * thread, and hands copies to listeners either at once or when generation finishes. A location
 * matcher built from the same data backs snapLocation, which returns its input unchanged until
 * generation has produced the matcher. The object lock orders requests against the serving of
 * waiting listeners. Each listener receives its own Graph built from the cached one rather than
 * the cached instance.
 */
package navigation

import android.os.AsyncTask

import routing.LocationMatcher

import com.brinovo.android.backspin.common.config.ConfigurationManager
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.navigation.NavigationGraph
import com.brinovo.android.backspin.common.model.position.IndoorLocation
import com.brinovo.android.backspin.navigation.model.graph.BarrierFreeGraph
import com.brinovo.android.backspin.navigation.model.graph.Graph

class NavigationGraphManager(val configurationManager: ConfigurationManager) {
    /**
     * Both stay null until generateGraphs finishes the matching build; a non-null value means
     * later requests are served directly.
     */
    private var graph: Graph? = null
    private var barrierFreeGraph: Graph? = null

    private val pendingGraphListeners = mutableListOf<GraphGeneratedListener>()
    private val pendingBarrierFreeListeners = mutableListOf<GraphGeneratedListener>()

    /**
     * Set from the background task in generateGraphs; while null, snapping is skipped.
     */
    private var pathSnapper: LocationMatcher? = null

    fun snapLocation(locationToSnap: IndoorLocation): IndoorLocation {
        val pathSnapper = this.pathSnapper
        if (pathSnapper == null) {
            Logger.Navigation.w("location not snapped because graph initialization is not yet completed")
            return locationToSnap
        }

        val intersection = pathSnapper.match(locationToSnap)
        if (intersection == null) {
            Logger.Navigation.i("location not snapped because no intersection point was found")
            return locationToSnap
        }

        Logger.Navigation.i("path snapped from ${locationToSnap.latLng} to ${intersection.position}")
        // Only the horizontal position comes from the match; the level of the input is kept.
        return IndoorLocation(intersection.position, locationToSnap.level)
    }

    /**
     * A ready graph is delivered synchronously as a new Graph built from the cached one. Otherwise
     * the listener waits for generateGraphs. Synchronized with the serving of waiting listeners, so
     * a listener is either queued before they are served or finds the graph set.
     */
    @Synchronized
    fun requestGraph(barrierFree: Boolean, graphGeneratedListener: GraphGeneratedListener) {
        if (barrierFree) {
            val graph = this.barrierFreeGraph
            if (graph != null) {
                graphGeneratedListener.onGraphGenerated(copyGraph(graph))
            } else {
                pendingBarrierFreeListeners.add(graphGeneratedListener)
            }
        } else {
            val graph = this.graph
            if (graph != null) {
                graphGeneratedListener.onGraphGenerated(copyGraph(graph))
            } else {
                pendingGraphListeners.add(graphGeneratedListener)
            }
        }
    }

    private fun copyGraph(graph: Graph): Graph {
        return Graph(graph)
    }

    fun generateGraphs(navigationGraphs: List<NavigationGraph>) {
        AsyncTask.execute {
            try {
                // The plain graph is built and published before the barrier-free one, so waiting
                // plain-graph listeners are not held up by the second build.
                val graph = Graph(navigationGraphs)

                val regions = navigationGraphs.flatMap { it.regions }
                pathSnapper = LocationMatcher(regions, graph.nodes)

                Logger.Navigation.i("initialized graph with ${graph.nodes.size} nodes and ${graph.edges.size} edges")

                // Listeners are called on the background thread while the lock is held.
                synchronized(this) {
                    for (listener in pendingGraphListeners) {
                        listener.onGraphGenerated(copyGraph(graph))
                    }
                    this.graph = graph
                }

                val barrierFreeGraph = BarrierFreeGraph(navigationGraphs)

                synchronized(this) {
                    for (listener in pendingBarrierFreeListeners) {
                        listener.onGraphGenerated(copyGraph(barrierFreeGraph))
                    }
                    this.barrierFreeGraph = barrierFreeGraph
                }
            } catch (e: Exception) {
                // Any failure is only logged; a graph that was not yet assigned stays null, so its
                // queued listeners are never called.
                Logger.Navigation.e("error while generating graph", e)
            }
        }
    }

    interface GraphGeneratedListener {
        fun onGraphGenerated(graph: Graph)
    }
}
