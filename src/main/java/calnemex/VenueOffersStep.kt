/*
 * Fills the offers part of rootScopeData: it requests offers for venueId from loader unless OFFERS
 * is excluded, then continues via finish.
 */
package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.brinovo.android.backspin.data.entities.VenueOffers

/**
 * Part of the [RootScopeData] fetching. Fetches [VenueOffers].
 */
class VenueOffersStep(
    private val excludedMembers: List<RootVenueMembers>,
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val rootScopeData: RootScopeData
    ): (() -> Unit) -> Unit {

    /**
     * Fetch [VenueOffers]
     * @param finish finish callback
     */
    override fun invoke(finish: () -> Unit) {
        // An included OFFERS means a request whose callback decides when finish runs.
        if (RootVenueMembers.OFFERS !in excludedMembers) {
            loader.getVenueOffers(venueId, VenueOffersStepCallback(rootScopeData, finish))
        } else {
            // Excluded offers still get an empty object, so the field is never left unset.
            rootScopeData.venueOffers = VenueOffers()
            // Called after the assignment, so the next step sees it.
            finish()
        }
    }
}
