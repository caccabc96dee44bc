package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.CompletionCallback
import repository.RootScopeRepository

/**
 * The tasks of [RootScopeCallback]: each stores one member of the root scope data fetched from
 * the backend in its local source. A task finishes once its member is stored; a failure goes to
 * the completion instead, so the parallel run never reports success after it.
 */
private class StoreCallback(
    private val finish: () -> Unit,
    private val completion: CompletionCallback
) : CompletionCallback {
    override fun onSuccess() = finish()

    override fun onError(error: DataError) = completion.onError(error)
}

class BeaconsFetch(
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val remote: RootScopeData,
    private val completion: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) =
        loader.beaconLocalDataSource.saveBeacons(venueId, remote.beacons!!, StoreCallback(finish, completion))
}

class LevelsFetch(
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val remote: RootScopeData,
    private val completion: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) =
        loader.levelLocalDataSource.saveLevels(venueId, remote.levels!!, StoreCallback(finish, completion))
}

class NavigationGraphsFetch(
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val remote: RootScopeData,
    private val completion: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) =
        loader.navigationGraphLocalDataSource.saveGraphs(venueId, remote.navigationGraphDTOs!!, StoreCallback(finish, completion))
}

class NotificationConfigsFetch(
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val remote: RootScopeData,
    private val completion: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) =
        loader.notificationConfigLocalDataSource.saveConfigs(venueId, remote.notificationConfigs!!, StoreCallback(finish, completion))
}

class VenueCategoriesFetch(
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val remote: RootScopeData,
    private val completion: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) =
        loader.venueCategoryLocalDataSource.saveCategories(venueId, remote.venueCategories!!, StoreCallback(finish, completion))
}

class VenuesFetch(
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val remote: RootScopeData,
    private val completion: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) =
        loader.venueLocalDataSource.saveVenues(venueId, remote.venues!!, StoreCallback(finish, completion))
}

class VenueOffersFetch(
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val remote: RootScopeData,
    private val completion: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) =
        loader.venueOfferLocalDataSource.saveOffers(venueId, remote.venueOffers!!, StoreCallback(finish, completion))
}

/**
 * Reports success once every task of the parallel run has finished.
 */
class ParallelCompletion(private val completion: CompletionCallback) : () -> Unit {
    override fun invoke() = completion.onSuccess()
}
