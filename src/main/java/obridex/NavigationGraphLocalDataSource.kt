/*
 * Caches navigation graphs per scope, together with a last-modified timestamp kept in a separate
 * table. saveGraphs compares the incoming timestamp with the stored one and rewrites the scope's
 * graphs only when they differ, then records the new timestamp. Reads rebuild a NavigationGraphs
 * from the stored graphs and timestamp. Deleting or clearing graphs resets the timestamp to
 * defaultModifiedAt, so a later save carrying any other timestamp writes its graphs again.
 */
package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import datasource.DataCallback
import datasource.CompletionCallback
import datasource.NavigationGraphDataSource
import dao.ModifiedAtDao
import dao.NavigationGraphDao

class NavigationGraphLocalDataSource
constructor(
    private val navigationGraphDao: NavigationGraphDao,
    private val modifiedAtDao: ModifiedAtDao

) : NavigationGraphDataSource {

    override fun saveGraphs(scopeId: Int, navigationGraphs: NavigationGraphs,
                                      callback: CompletionCallback) {

        // A null here differs from any non-null incoming timestamp, so a scope with no stored row
        // gets written.
        val modifiedAt: String? = modifiedAtDao.getNavigationGraphsLastModified(scopeId)

        if (navigationGraphs.modifiedAt != modifiedAt) {
            // Old graphs are removed before the insert result is known; a failed insert leaves the
            // scope with no graphs but its old timestamp, so a later save with the new timestamp
            // tries again.
            navigationGraphDao.deleteNavigationGraphs(scopeId)

            val result = navigationGraphDao.insertNavigationGraphs(navigationGraphs.navigationGraphs)

            if (result.isNotEmpty()) {
                val entity = ModifiedAtEntity(scopeId,
                        navigationGraphsLastModified = navigationGraphs.modifiedAt)

                // When insert yields -1, the code falls back to updating the stored timestamp for
                // this scope in place.
                if (modifiedAtDao.insert(entity) == -1L) {
                    modifiedAtDao.updateNavigationGraphsLastModified(scopeId, navigationGraphs.modifiedAt)
                }

                callback.onSuccess()
            } else {
                callback.onError(DataError.FAIL_TO_INSERT_NAVIGATION_GRAPH)
            }


        } else {
            // Matching timestamps skip all database writes and still report success.
            callback.onSuccess()
        }

    }

    override fun getGraph(id: Int, callback: DataCallback<NavigationGraphEntity>) {
        val navigationGraphs = navigationGraphDao.getNavigationGraph(id)
        navigationGraphs?.let {
            callback.onSuccess(it)
        } ?: callback.onError(DataError.NO_LOCAL_NAVIGATION_GRAPH_FOUND)
    }


    override fun deleteGraphs(scopeId: Int) {
        navigationGraphDao.deleteNavigationGraphs(scopeId)
        modifiedAtDao.updateNavigationGraphsLastModified(scopeId, defaultModifiedAt)
    }

    override fun getGraphs(scopeId: Int, callback: DataCallback<NavigationGraphs>) {
        // A scope without a timestamp row reads as defaultModifiedAt, and an empty graph list
        // still reports success.
        val modifiedAt = modifiedAtDao.getNavigationGraphsLastModified(scopeId) ?: defaultModifiedAt
        val navigationGraphs = navigationGraphDao.getNavigationGraphs(scopeId)
        callback.onSuccess(NavigationGraphs(modifiedAt, navigationGraphs))
    }

    override fun clear() {
        navigationGraphDao.deleteAll()
        modifiedAtDao.updateAllNavigationGraphsLastModified(defaultModifiedAt)
    }
}
