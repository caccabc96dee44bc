package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.brinovo.android.backspin.data.entities.VenueCategories

/**
 * Part of the [RootScopeData] fetching. Fetches [VenueCategories] .
 */
class VenueCategoriesStep(
    private val excludedMembers: List<RootVenueMembers>,
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val rootScopeData: RootScopeData
) : (() -> Unit) -> Unit {

    /**
     * Fetch [VenueCategories]
     * @param finish The calback to call when [VenueCategories] fetch is finished
     */
    override fun invoke(finish: () -> Unit) {
        // An excluded member is not loaded, but the field is still given a value so it is never
        // left unset by this step.
        if (RootVenueMembers.VENUE_CATEGORIES !in excludedMembers) {
            loader.getVenueCategories(venueId, VenueCategoriesStepCallback(rootScopeData, finish))
        } else {
            // The empty VenueCategories replaces any earlier value. Here finish runs
            // synchronously, before invoke returns.
            rootScopeData.venueCategories = VenueCategories()
            finish()
        }
    }
}
