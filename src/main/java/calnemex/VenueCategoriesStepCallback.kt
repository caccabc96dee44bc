package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.brinovo.android.backspin.data.entities.VenueCategories
import datasource.DataCallback as Callback

/**
 * Callback on [VenueCategories] fetching, part of the [RootScopeData] fetching.
 */
class VenueCategoriesStepCallback(
    private val rootScopeData: RootScopeData,
    private val finish: () -> Unit
) : Callback<VenueCategories> {

    /**
     * Called on [VenueCategories] fetch success.
     * @param data fetched [VenueCategories]
     */
    override fun onSuccess(data: VenueCategories) {
        // The fetched categories replace the field on the shared RootScopeData before finish
        // signals that this step is done.
        rootScopeData.venueCategories = data
        finish()
    }

    /**
     * Called on [VenueCategories] fetch error.
     * @param error the error occurred during fetching
     */
    override fun onError(error: DataError) {
        // The error is dropped and venueCategories keeps its previous value; finish is still
        // required so the combined fetch completes.
        finish()
    }
}
