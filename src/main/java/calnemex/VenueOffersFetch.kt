package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback
import repository.RootScopeRepository

/** Stores the venue offers of [data]; calls the given finish on success, passes errors to [callback]. */
class VenueOffersFetch(
    private val owner: RootScopeRepository,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // If data.venueOffers is null, this throws NullPointerException and saveOffers is never
        // called.
        owner.venueOfferLocalDataSource.saveOffers(code, data.venueOffers!!, VenueOffersCallback(finish, callback))
    }

}
