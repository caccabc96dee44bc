/*
 * Continues a root scope load once data has arrived. It records in members which root venue
 * members that data already holds, then either asks the repository for the rest or delivers the
 * data with defaults. members is changed in place before being passed to fetchRootScopeData.
 */
package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.RootVenueMembers.BEACONS
import com.brinovo.android.backspin.common.config.RootVenueMembers.LEVELS
import com.brinovo.android.backspin.common.config.RootVenueMembers.NAVIGATION_GRAPH
import com.brinovo.android.backspin.common.config.RootVenueMembers.NOTIFICATIONS
import com.brinovo.android.backspin.common.config.RootVenueMembers.OFFERS
import com.brinovo.android.backspin.common.config.RootVenueMembers.VENUES
import com.brinovo.android.backspin.common.config.RootVenueMembers.VENUE_CATEGORIES
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback

internal class RootScopeLoader(
    private val members: MutableList<RootVenueMembers>,
    private val repository: RootScopeRepository,
    private val level: Int,
    private val callback: Callback<in RootScopeData>
) : Callback<RootScopeData> {
    /**
     * Each non-null field adds its member once; the list is changed in place and then handed to
     * fetchRootScopeData.
     */
    override fun onSuccess(data: RootScopeData) {
        // The contains guard keeps duplicates out of members: if BEACONS is already listed, a
        // non-null beacons field adds nothing, which keeps the size comparison below meaningful.
        if (!members.contains(BEACONS) && data.beacons != null) {
            members.add(BEACONS)
        }
        if (!members.contains(LEVELS) && data.levels != null) {
            members.add(LEVELS)
        }
        if (!members.contains(NAVIGATION_GRAPH) && data.navigationGraphDTOs != null) {
            members.add(NAVIGATION_GRAPH)
        }
        if (!members.contains(NOTIFICATIONS) && data.notificationConfigs != null) {
            members.add(NOTIFICATIONS)
        }
        if (!members.contains(VENUE_CATEGORIES) && data.venueCategories != null) {
            members.add(VENUE_CATEGORIES)
        }
        if (!members.contains(OFFERS) && data.venueOffers != null) {
            members.add(OFFERS)
        }
        if (!members.contains(VENUES) && data.venues != null) {
            members.add(VENUES)
        }

        // Fewer members than enum values means some are still absent, e.g. with two fields null,
        // fetchRootScopeData runs; its failure falls back to this data.
        if (members.size < RootVenueMembers.values().size) {
            // The same data goes both to the repository and to RootScopeFallbackCallback, so the
            // fetch and the fallback start from what is already known.
            repository.fetchRootScopeData(level,
                members,
                data,
                RootScopeFallbackCallback(callback, repository, data))
        } else {
            // Reached when members has at least as many entries as the enum has values;
            // withDefaults is applied before delivery, as on the fallback path.
            callback.onSuccess(with(repository) { data.withDefaults() })
        }
    }

    /**
     * An error from the initial load goes straight to the caller, with no retry and no defaults,
     * unlike a failure of the follow-up fetch.
     */
    override fun onError(error: DataError) {
        callback.onError(error)
    }
}
