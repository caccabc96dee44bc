package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback

/** Stores the navigation graphs of [data]; calls the given finish on success, passes errors to [callback]. */
class NavigationGraphsFetch(
    private val owner: durotar_2,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {

    override fun invoke(finish: () -> Unit) {
        // A null navigationGraphDTOs throws NullPointerException before arthas; finish is reached
        // only through NavigationGraphsCallback.onSuccess.
        owner.navigationGraphs.arthas(code, data.navigationGraphDTOs!!, NavigationGraphsCallback(finish, callback))
    }
}
