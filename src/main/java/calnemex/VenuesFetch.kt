package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback

/** Stores the venues of [data]; calls the given finish on success, passes errors to [callback]. */
class VenuesFetch(
    private val owner: durotar_2,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.venues throws NullPointerException before arthas; finish runs only through
        // VenuesCallback.onSuccess.
        owner.venues.arthas(code, data.venues!!, VenuesCallback(finish, callback))
    }
}
