package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback
import repository.RootScopeRepository

/** Stores the navigation graphs of [data]; calls the given finish on success, passes errors to [callback]. */
class NavigationGraphsFetch(
    private val owner: RootScopeRepository,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {

    override fun invoke(finish: () -> Unit) {
        // A null navigationGraphDTOs throws NullPointerException before saveGraphs; finish is
        // reached only through NavigationGraphsCallback.onSuccess.
        owner.navigationGraphLocalDataSource.saveGraphs(code, data.navigationGraphDTOs!!, NavigationGraphsCallback(finish, callback))
    }
}
