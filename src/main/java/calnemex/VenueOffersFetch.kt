package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback

/** Stores the venue offers of [data]; calls the given finish on success, passes errors to [callback]. */
class VenueOffersFetch(
    private val owner: durotar_2,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // If data.venueOffers is null, this throws NullPointerException and arthas is never
        // called.
        owner.venueOffers.arthas(code, data.venueOffers!!, VenueOffersCallback(finish, callback))
    }

}
