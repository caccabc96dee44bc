/*
 * Declares navigation graph storage: a list and a delete by scope id, a nullable lookup by graph
 * id, a bulk insert returning a LongArray, and a delete-all.
 */
package dao

import com.brinovo.android.backspin.data.entities.NavigationGraphEntity

interface NavigationGraphDao : EntityDao<NavigationGraphEntity> {

    fun getNavigationGraphs(scopeId: Int): List<NavigationGraphEntity>

    fun getNavigationGraph(navigationGraphId: Int): NavigationGraphEntity?

    fun deleteNavigationGraphs(scopeId: Int)

    fun insertNavigationGraphs(navigationGraphs: List<NavigationGraphEntity>): LongArray

    fun deleteAll()
}
