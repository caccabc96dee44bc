package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.brinovo.android.backspin.data.entities.VenueOffers
import datasource.DataCallback as Callback

/**
 * Callback on [VenueOffers] fetching, part of the [RootScopeData] fetching.
 */
class VenueOffersStepCallback(
    private val rootScopeData: RootScopeData,
    private val finish: () -> Unit
) : Callback<VenueOffers> {

    /**
     * Called on [VenueOffers] fetch success.
     * @param data fetched [VenueOffers]
     */
    override fun onSuccess(data: VenueOffers) {
        // The fetched offers replace the field on the shared RootScopeData before the step is
        // marked finished.
        rootScopeData.venueOffers = data
        finish()
    }

    /**
     * Called on [VenueOffers] fetch error.
     * @param error the error occurred during fetching
     */
    override fun onError(error: DataError) {
        // The error is dropped and the field keeps its previous value; finish is still called so
        // the combined fetch can complete.
        finish()
    }
}
