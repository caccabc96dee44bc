/*
 * Refreshes the locally stored child data of one venue once the root scope response arrives. For
 * each of seven member kinds, it checks whether the member is excluded, whether it is present in
 * the response, and whether its modifiedAt differs from the stored timestamp. For each changed
 * member it deletes the stored entries, and it queues a fetch task when the new list is non-empty.
 * Queued tasks are handed to parallel together with a SuccessAction wrapping the completion; with
 * none queued, the completion succeeds at once. On error nothing is deleted, and the error goes
 * straight to the completion.
 */
package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.parallel.parallel
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback
import datasource.CompletionCallback

/**
 * Callback on [RootScopeData] fetching. Fetches the changed children data.
 */
class RootScopeCallback(
    private val excludedMembers: List<RootVenueMembers>,
    private val lastModified: ModifiedAtEntity,
    private val loader: RootScopeRepository,

    private val venueId: Int,
    private val completion: CompletionCallback
) : Callback<RootScopeData> {

    /**
     * Called on fetching success. Fetches up other data.
     * @param rootScopeDataRemote fetched [RootScopeData]
     */
    override fun onSuccess(rootScopeDataRemote: RootScopeData) {

        // Each entry takes a finish function as its only argument; one entry is added per member
        // that changed and still has items, so the list holds between 0 and 7 entries.
        val tasks = mutableListOf<(() -> Unit) -> Unit>()

        // A member is refreshed only when it is not excluded, is present in the response, and its
        // modifiedAt differs from the stored value. A null member is skipped and its stored entries
        // stay.
        if (RootVenueMembers.BEACONS !in excludedMembers &&
            rootScopeDataRemote.beacons != null &&
            rootScopeDataRemote.beacons?.modifiedAt != lastModified.beaconsLastModified
        ) {
            // The stored entries are deleted even when the list turns out empty, so an emptied
            // member leaves none stored; only the store task is skipped.
            loader.beaconLocalDataSource.deleteBeacons(venueId)
            // The !! relies on the null check in the condition just above; the inner beacon list
            // decides whether a fetch task is queued.
            if (rootScopeDataRemote.beacons!!.beacons.isNotEmpty()) {
                // BeaconsFetch gets the whole remote data and the same venueId used for the
                // delete, so it works on the venue whose beacons were just removed.
                tasks.add(
                    BeaconsFetch(
                        loader,
                        venueId,
                        rootScopeDataRemote,
                        completion
                    )
                )
            }
        }

        // Same three-part test as for beacons, against levelsLastModified; for example, a remote
        // levels modifiedAt equal to the stored one skips the whole block, so nothing is deleted
        // and no task is queued.
        if (RootVenueMembers.LEVELS !in excludedMembers &&
            rootScopeDataRemote.levels != null &&
            rootScopeDataRemote.levels?.modifiedAt != lastModified.levelsLastModified
        ) {
            loader.levelLocalDataSource.deleteLevels(venueId)
            if (rootScopeDataRemote.levels!!.levels.isNotEmpty()) {
                tasks.add(
                    LevelsFetch(
                        loader,
                        venueId,
                        rootScopeDataRemote,
                        completion
                    )
                )
            }
        }

        if (RootVenueMembers.NAVIGATION_GRAPH !in excludedMembers &&
            rootScopeDataRemote.navigationGraphDTOs != null &&
            rootScopeDataRemote.navigationGraphDTOs?.modifiedAt != lastModified.navigationGraphsLastModified
        ) {
            // Deletion runs synchronously inside onSuccess before any task is started, so every
            // delete in this method is called before the parallel run begins.
            loader.navigationGraphLocalDataSource.deleteGraphs(venueId)
            if (rootScopeDataRemote.navigationGraphDTOs!!.navigationGraphs.isNotEmpty()) {
                tasks.add(
                    NavigationGraphsFetch(
                        loader,
                        venueId,
                        rootScopeDataRemote,
                        completion
                    )
                )
            }
        }

        if (RootVenueMembers.NOTIFICATIONS !in excludedMembers &&
            rootScopeDataRemote.notificationConfigs != null &&
            rootScopeDataRemote.notificationConfigs?.modifiedAt != lastModified.notificationConfigsLastModified
        ) {
            loader.notificationConfigLocalDataSource.deleteConfigs(venueId)
            if (rootScopeDataRemote.notificationConfigs!!.notificationConfigs.isNotEmpty()) {
                tasks.add(
                    NotificationConfigsFetch(
                        loader,
                        venueId,
                        rootScopeDataRemote,
                        completion
                    )
                )
            }
        }

        if (RootVenueMembers.VENUE_CATEGORIES !in excludedMembers &&
            rootScopeDataRemote.venueCategories != null &&
            rootScopeDataRemote.venueCategories?.modifiedAt != lastModified.venueCategoriesLastModified
        ) {
            loader.venueCategoryLocalDataSource.deleteCategories(venueId)
            if (rootScopeDataRemote.venueCategories!!.venueCategories.isNotEmpty()) {
                tasks.add(
                    VenueCategoriesFetch(
                        loader,
                        venueId,
                        rootScopeDataRemote,
                        completion
                    )
                )
            }
        }

        // For example, excluded = [VENUES] skips this block even if venues changed, so stored
        // venues stay as they were whatever the response holds.
        if (RootVenueMembers.VENUES !in excludedMembers &&
            rootScopeDataRemote.venues != null &&
            rootScopeDataRemote.venues?.modifiedAt != lastModified.venuesLastModified
        ) {
            loader.venueLocalDataSource.deleteVenues(venueId)
            if (rootScopeDataRemote.venues!!.venues.isNotEmpty()) {
                tasks.add(
                    VenuesFetch(
                        loader,
                        venueId,
                        rootScopeDataRemote,
                        completion
                    )
                )
            }
        }

        // Offers are compared against venueOffersLastModified and are controlled by the OFFERS
        // entry of the excluded list.
        if (RootVenueMembers.OFFERS !in excludedMembers &&
            rootScopeDataRemote.venueOffers != null &&
            rootScopeDataRemote.venueOffers?.modifiedAt != lastModified.venueOffersLastModified
        ) {
            loader.venueOfferLocalDataSource.deleteOffers(venueId)
            if (rootScopeDataRemote.venueOffers!!.venueOffers.isNotEmpty()) {
                tasks.add(
                    VenueOffersFetch(
                        loader,
                        venueId,
                        rootScopeDataRemote,
                        completion
                    )
                )
            }
        }

        // For example, with beacons and levels both changed and non-empty, two entries run; with
        // every member unchanged, excluded, null or emptied, the list is empty and this branch is
        // not taken.
        if (tasks.isNotEmpty()) {
            // Each fetch was built with the same completion, while the parallel run reports
            // through SuccessAction.
            tasks.parallel(SuccessAction(completion))
        } else {
            // Without this branch a refresh that queued nothing would never notify the completion;
            // deletions above may already have happened here, for example when every changed
            // member came back with an empty list.
            completion.onSuccess()
        }
    }

    /**
     * Called on fetch error. Pass the error to the completion.
     * @param error the error occurred
     */
    override fun onError(error: DataError) {
        // Because all deletion happens in onSuccess, an error leaves every stored entry for the
        // venue untouched.
        completion.onError(error)
    }
}
