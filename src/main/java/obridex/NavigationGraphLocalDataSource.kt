package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.getDefaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import jaina.Callback
import jaina.CompletionCallback
import jaina.NavigationGraphDataSource
import valvofen.ModifiedAtDao
import valvofen.NavigationGraphDao

class NavigationGraphLocalDataSource
constructor(
    private val navigationGraphDao: NavigationGraphDao,
    private val modifiedAtDao: ModifiedAtDao

) : NavigationGraphDataSource {

    override fun saveNavigationGraphs(scopeId: Int, navigationGraphs: NavigationGraphs,
                                      callback: CompletionCallback) {

        val modifiedAt: String? = modifiedAtDao.getModifiedAt(scopeId)

        // Nothing is written when the incoming modifiedAt equals the stored one, and success is
        // still reported.
        if (navigationGraphs.modifiedAt != modifiedAt) {
            // The old graphs for this scope are deleted before the insert. If the insert then
            // fails, the scope has no graphs and the timestamp stays unchanged, so the next save
            // with the same data retries.
            navigationGraphDao.deleteNavigationGraphs(scopeId)

            val result = navigationGraphDao.insertNavigationGraphs(navigationGraphs.navigationGraphs)

            if (result.isNotEmpty()) {
                val entity = ModifiedAtEntity(scopeId,
                        navigationGraphsModifiedAt = navigationGraphs.modifiedAt)

                // Insert returning -1 means no row was added for this scope, so the existing row
                // is updated instead. This makes the write an insert-or-update.
                if (modifiedAtDao.insert(entity) == -1L) {
                    modifiedAtDao.updateModifiedAt(scopeId, navigationGraphs.modifiedAt)
                }

                callback.onSuccess()
            } else {
                callback.onError(DataError.FAIL_TO_INSERT_NAVIGATION_GRAPH)
            }


        } else {
            callback.onSuccess()
        }

    }

    override fun getNavigationGraph(id: Int, callback: Callback<in NavigationGraphEntity>) {
        val navigationGraphs = navigationGraphDao.getNavigationGraph(id)
        navigationGraphs?.let {
            callback.onSuccess(it)
        } ?: callback.onError(DataError.NO_LOCAL_NAVIGATION_GRAPH_FOUND)
    }


    override fun deleteNavigationGraphs(scopeId: Int) {
        navigationGraphDao.deleteNavigationGraphs(scopeId)
        // The timestamp is reset to the default, so the next save with a real modifiedAt differs
        // from it and rewrites the graphs.
        modifiedAtDao.updateModifiedAt(scopeId, getDefaultModifiedAt())
    }

    override fun getNavigationGraphs(scopeId: Int, callback: Callback<in NavigationGraphs>) {
        // A scope with no stored timestamp reports the default value.
        val modifiedAt = modifiedAtDao.getModifiedAt(scopeId) ?: getDefaultModifiedAt()
        val navigationGraphs = navigationGraphDao.getNavigationGraphs(scopeId)
        callback.onSuccess(NavigationGraphs(modifiedAt, navigationGraphs))
    }

    override fun clear() {
        navigationGraphDao.deleteAll()
        // The timestamp rows are kept but reset to the default, so every scope is treated as
        // changed on the next save.
        modifiedAtDao.updateAllModifiedAt(getDefaultModifiedAt())
    }
}
