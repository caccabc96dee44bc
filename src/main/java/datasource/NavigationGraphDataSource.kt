/*
 * Navigation graph storage: a scope's graphs are saved, read and deleted together, and getGraph
 * finds one by id; clear takes no scope.
 */
package datasource

import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphs

interface NavigationGraphDataSource {
    fun clear()
    fun getGraphs(scopeId: Int, callback: DataCallback<NavigationGraphs>)
    fun saveGraphs(scopeId: Int, entities: NavigationGraphs, callback: CompletionCallback)
    fun getGraph(id: Int, callback: DataCallback<NavigationGraphEntity>)
    fun deleteGraphs(scopeId: Int)
}
