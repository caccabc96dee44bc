package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback
import repository.RootScopeRepository

/** Stores the venues of [data]; calls the given finish on success, passes errors to [callback]. */
class VenuesFetch(
    private val owner: RootScopeRepository,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.venues throws NullPointerException before saveVenues; finish runs only
        // through VenuesCallback.onSuccess.
        owner.venueLocalDataSource.saveVenues(code, data.venues!!, VenuesCallback(finish, callback))
    }
}
