/*
 * Serves venue-related data for a scope from seven local data sources, and coordinates refreshing
 * them from a remote source. Each single-item and per-scope getter passes the call straight to one
 * local source, wrapping the caller's callback. getRootScopeData either loads all members from
 * local storage or, when forced, first reads the locally stored modification state, sends it with
 * the ignore list to the remote source, and loads the members locally only once that completes. A
 * RootVenueMembers ignore list runs through loading, refreshing and clearing; clearing and the
 * inline venue load skip any member it lists.
 */
package repository

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.RootVenueMembers.BEACONS
import com.brinovo.android.backspin.common.config.RootVenueMembers.LEVELS
import com.brinovo.android.backspin.common.config.RootVenueMembers.NAVIGATION_GRAPH
import com.brinovo.android.backspin.common.config.RootVenueMembers.NOTIFICATIONS
import com.brinovo.android.backspin.common.config.RootVenueMembers.OFFERS
import com.brinovo.android.backspin.common.config.RootVenueMembers.VENUES
import com.brinovo.android.backspin.common.config.RootVenueMembers.VENUE_CATEGORIES
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.parallel.parallel
import com.brinovo.android.backspin.data.entities.BeaconEntity
import com.brinovo.android.backspin.data.entities.Beacons
import com.brinovo.android.backspin.data.entities.LevelEntity
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.brinovo.android.backspin.data.entities.VenueCategories
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity
import com.brinovo.android.backspin.data.entities.VenueEntity
import com.brinovo.android.backspin.data.entities.VenueOfferEntity
import com.brinovo.android.backspin.data.entities.VenueOffers
import com.brinovo.android.backspin.data.entities.Venues
import calnemex.BeaconsForwarder
import calnemex.BeaconsStep
import calnemex.LevelCallback as LevelEntityByNumberForwarder
import calnemex.LevelEntityCallback as LevelEntityForwarder
import calnemex.LevelsForwarder
import calnemex.LevelsStep
import calnemex.NavigationGraphCallback as NavigationGraphEntityForwarder
import calnemex.NavigationGraphsForwarder
import calnemex.NavigationGraphsStep
import calnemex.NotificationConfigEntityCallback as NotificationConfigEntityForwarder
import calnemex.NotificationConfigsForwarder
import calnemex.NotificationConfigsStep
import calnemex.RootScopeCallback as RemoteUpdateCallback
import calnemex.RootScopeLoader as RootScopeDataCallback
import calnemex.RootScopeRefreshCallback as MembersLoadedCallback
import calnemex.RootScopeSuccess as ParallelCompletion
import calnemex.VenueCallback as VenueEntityByRefForwarder
import calnemex.VenueCategoriesForwarder
import calnemex.VenueCategoriesStep
import calnemex.VenueEntityCallback as VenueEntityForwarder
import calnemex.VenueOfferEntityCallback as VenueOfferEntityForwarder
import calnemex.VenueOffersForwarder
import calnemex.VenueOffersStep
import calnemex.VenuesForwarder
import datasource.BeaconDataSource
import datasource.CompletionCallback
import datasource.DataCallback
import datasource.LevelDataSource
import datasource.ModifiedAtSource
import datasource.NavigationGraphDataSource
import datasource.NotificationConfigDataSource
import datasource.RootScopeSource
import datasource.VenueCategoryDataSource
import datasource.VenueDataSource
import datasource.VenueOfferDataSource

/**
 * The constructor is internal, so instances are built only within the module. The local sources
 * are internal too, so module code that is handed this repository, as the steps and callbacks
 * below are, can reach them directly.
 */
class RootScopeRepository internal constructor(private val remoteDataSource: RootScopeSource,
                                               private val modifiedAtLocalDataSource: ModifiedAtSource,
                                               internal val beaconLocalDataSource: BeaconDataSource,
                                               internal val levelLocalDataSource: LevelDataSource,
                                               internal val venueLocalDataSource: VenueDataSource,
                                               internal val venueOfferLocalDataSource: VenueOfferDataSource,
                                               internal val venueCategoryLocalDataSource: VenueCategoryDataSource,
                                               internal val notificationConfigLocalDataSource: NotificationConfigDataSource,
                                               internal val navigationGraphLocalDataSource: NavigationGraphDataSource) {

    /**
     * The caller's callback is wrapped in a forwarder before it reaches the offer source, so
     * results come back only through that forwarder.
     */
    fun getVenueOffer(id: Int, callback: DataCallback<in VenueOfferEntity>) {
        venueOfferLocalDataSource.getOffer(id, VenueOfferEntityForwarder(callback))
    }

    fun getVenueCategory(id: Int, callback: DataCallback<in VenueCategoryEntity>) {
        // The anonymous callback relays success and error unchanged. It turns the caller's
        // DataCallback<in VenueCategoryEntity> into a DataCallback<VenueCategoryEntity> for the
        // local source.
        venueCategoryLocalDataSource.getCategory(id, object : DataCallback<VenueCategoryEntity> {
            override fun onSuccess(data: VenueCategoryEntity) {
                callback.onSuccess(data)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getVenue(id: Int, callback: DataCallback<in VenueEntity>) {
        venueLocalDataSource.getVenue(id, VenueEntityForwarder(callback))
    }

    fun getVenues(scopeId: Int, callback: DataCallback<in Venues>) {
        // This is the same pass-through adapter as in getVenueCategory, here for a whole scope's
        // venues.
        venueLocalDataSource.getVenues(scopeId, object : DataCallback<Venues> {
            override fun onSuccess(venues: Venues) {
                callback.onSuccess(venues)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getNavigationGraph(id: Int, callback: DataCallback<in NavigationGraphEntity>) {
        navigationGraphLocalDataSource.getGraph(id, NavigationGraphEntityForwarder(callback))
    }

    fun getNotificationConfig(id: Int, callback: DataCallback<in NotificationConfigEntity>) {
        notificationConfigLocalDataSource.getConfig(id, NotificationConfigEntityForwarder(callback))
    }

    fun getVenueOffers(scopeId: Int, callback: DataCallback<in VenueOffers>) {
        // This is the same pass-through adapter, here over the offer source's per-scope list.
        venueOfferLocalDataSource.getOffers(scopeId, object : DataCallback<VenueOffers> {
            override fun onSuccess(venueOffers: VenueOffers) {
                callback.onSuccess(venueOffers)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getLevels(scopeId: Int, callback: DataCallback<in Levels>) {
        levelLocalDataSource.getLevels(scopeId, LevelsForwarder(callback))
    }

    fun getLevel(id: Int, callback: DataCallback<in LevelEntity>) {
        levelLocalDataSource.getLevel(id, LevelEntityForwarder(callback))
    }

    fun getVenueCategories(scopeId: Int, callback: DataCallback<in VenueCategories>) {
        venueCategoryLocalDataSource.getCategories(scopeId, VenueCategoriesForwarder(callback))
    }

    fun getBeacons(scopeId: Int, callback: DataCallback<in Beacons>) {
        beaconLocalDataSource.getBeacons(scopeId, BeaconsForwarder(callback))
    }

    fun getNavigationGraphs(scopeId: Int, callback: DataCallback<in NavigationGraphs>) {
        navigationGraphLocalDataSource.getGraphs(scopeId, NavigationGraphsForwarder(callback))
    }

    fun getNotificationConfigs(scopeId: Int, callback: DataCallback<in NotificationConfigs>) {
        notificationConfigLocalDataSource.getConfigs(scopeId, NotificationConfigsForwarder(callback))
    }

    /**
     * Both the scope and the type string go to the venue source as given, and the filtering
     * happens there.
     */
    fun getVenuesByType(scopeId: Int, type: String, callback: DataCallback<in Venues>) {
        venueLocalDataSource.getVenuesByType(scopeId, type, VenuesForwarder(callback))
    }

    /**
     * True when the stored modification state differs from the empty default for this scope.
     */
    fun hasModifiedAt(scopeId: Int): Boolean {
        // A missing entry (null) becomes the default ModifiedAtEntity(scopeId), so a scope with
        // nothing stored compares equal and gives false. For example, scope 7 with no stored state
        // gives false, and a stored entity unequal to ModifiedAtEntity(7) gives true. Equality is
        // whatever ModifiedAtEntity defines.
        return (modifiedAtLocalDataSource.getModifiedAt(scopeId) ?: ModifiedAtEntity(scopeId)) != ModifiedAtEntity(scopeId)
    }

    fun checkModifiedAt(scopeId: Int, membersToIgnore: List<RootVenueMembers>, callback: CompletionCallback) {
        // The local state is read through a callback, and both outcomes go on to updateRemote. The
        // completion callback is therefore finished by the remote step, not here.
        modifiedAtLocalDataSource.fetchModifiedAt(scopeId, object : DataCallback<ModifiedAtEntity> {
            override fun onSuccess(modifiedAtLocal: ModifiedAtEntity) {
                updateRemote(scopeId, modifiedAtLocal, membersToIgnore, callback)
            }

            override fun onError(error: DataError) {
                // A failed local read is not reported. The remote request is made with the default
                // entity for the scope instead, just as for a scope with no stored state.
                updateRemote(scopeId, ModifiedAtEntity(scopeId), membersToIgnore, callback)
            }
        })
    }

    /**
     * forceUpdate picks the path. True checks and refreshes from the remote source before loading,
     * and false loads local data only, handing RootScopeDataCallback the repository, the scope and
     * a mutable copy of the ignore list.
     */
    fun getRootScopeData(forceUpdate: Boolean, scopeId: Int, membersToIgnore: List<RootVenueMembers>, callback: DataCallback<in RootScopeData>) {
        // This container is used only on the forced path, where fetchRootScopeData passes it to
        // MembersLoadedCallback.
        val data = RootScopeData()
        // Because this is a copy, whatever RootScopeDataCallback does with its list leaves the
        // caller's list untouched.
        val list = membersToIgnore.toMutableList()
        if (forceUpdate) fetchRootScopeData(scopeId, membersToIgnore, data, callback)
        else fetchAll(scopeId, membersToIgnore, RootScopeDataCallback(list, this, scopeId, callback))
    }

    /**
     * This builds a new RootScopeData and leaves the receiver unchanged. Each of the seven members
     * is copied by reference when set, or replaced by a new empty collection when null.
     */
    internal fun RootScopeData.withDefaults(): RootScopeData {
        val result = RootScopeData()
        // For example, with beacons null and levels set, the result holds a new Beacons() and the
        // very same levels object. The let block returns Unit, which is non-null, so run executes
        // only when the member itself is null.
        beacons?.let { result.beacons = it } ?: run { result.beacons = Beacons() }
        levels?.let { result.levels = it } ?: run { result.levels = Levels() }
        navigationGraphDTOs?.let { result.navigationGraphDTOs = it } ?: run { result.navigationGraphDTOs = NavigationGraphs() }
        notificationConfigs?.let { result.notificationConfigs = it } ?: run { result.notificationConfigs = NotificationConfigs() }
        venueCategories?.let { result.venueCategories = it } ?: run { result.venueCategories = VenueCategories() }
        venueOffers?.let { result.venueOffers = it } ?: run { result.venueOffers = VenueOffers() }
        venues?.let { result.venues = it } ?: run { result.venues = Venues() }
        return result
    }

    /**
     * This loads every member from the local sources without contacting the remote source. The
     * caller's callback is reached only through ParallelCompletion.
     */
    private fun fetchAll(scopeId: Int, membersToIgnore: List<RootVenueMembers>, callback: DataCallback<in RootScopeData>) {
        // A fresh container is made for each call. All seven steps receive it, and the venue step
        // writes its member into it.
        val data = RootScopeData()
        // Each entry is a function that takes a finish callback and must call it when its work is
        // done.
        val list: MutableList<(() -> Unit) -> Unit> = mutableListOf()
        list.addAll(listOf(
                BeaconsStep(membersToIgnore, this, scopeId, data),
                NavigationGraphsStep(membersToIgnore, this, scopeId, data),
                LevelsStep(membersToIgnore, this, scopeId, data),
                NotificationConfigsStep(membersToIgnore, this, scopeId, data),
                VenueCategoriesStep(membersToIgnore, this, scopeId, data),
                VenueOffersStep(membersToIgnore, this, scopeId, data),
                { finish ->
                    if (!membersToIgnore.contains(VENUES)) {
                        // Venues are loaded inline rather than by a step class, and every branch
                        // below calls finish once.
                        venueLocalDataSource.getVenues(scopeId, object : DataCallback<Venues> {
                            override fun onSuccess(venues: Venues) {
                                data.venues = venues
                                finish()
                            }

                            // The error is swallowed. data.venues keeps whatever it held, and
                            // finish is still called, so this step signals completion either way.
                            override fun onError(error: DataError) {
                                finish()
                            }
                        })
                    } else {
                        // An ignored member is set to an empty Venues rather than left unset.
                        data.venues = Venues()
                        finish()
                    }
                }))

        // The step list goes to parallel together with ParallelCompletion, which holds the
        // caller's callback and the same shared data object.
        list.parallel(ParallelCompletion(callback, data))
    }

    /**
     * The order is a remote check through checkModifiedAt first, then a full local load. The local
     * load never starts if the check fails.
     */
    internal fun fetchRootScopeData(scopeId: Int, membersToIgnore: List<RootVenueMembers>, data: RootScopeData, callback: DataCallback<in RootScopeData>) {
        checkModifiedAt(scopeId, membersToIgnore, object : CompletionCallback {
            override fun onSuccess() {
                // The data passed in goes to MembersLoadedCallback, while fetchAll fills its own
                // fresh container.
                fetchAll(scopeId, membersToIgnore, MembersLoadedCallback(this@RootScopeRepository, callback, data))
            }

            override fun onError(error: DataError) {
                // A failed remote check is passed on to the caller as an error.
                callback.onError(error)
            }
        })
    }

    private fun updateRemote(scopeId: Int, modifiedAtLocal: ModifiedAtEntity, membersToIgnore: List<RootVenueMembers>, callback: CompletionCallback) {
        // The local modification state and the ignore list go both to the remote request and to
        // RemoteUpdateCallback. That callback also gets the repository, the scope and the caller's
        // completion callback.
        remoteDataSource.fetchRootScope(scopeId, modifiedAtLocal, membersToIgnore, RemoteUpdateCallback(membersToIgnore, modifiedAtLocal, this, scopeId, callback))
    }

    fun getBeacon(id: Int, callback: DataCallback<in BeaconEntity>) {
        // This is the same pass-through adapter as in getVenueCategory, here for a single beacon.
        beaconLocalDataSource.getBeacon(id, object : DataCallback<BeaconEntity> {
            override fun onSuccess(data: BeaconEntity) {
                callback.onSuccess(data)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getLevelByNumber(scopeId: Int, levelNumber: Int, callback: DataCallback<in LevelEntity>) {
        // A level is selected by its number within a scope. This differs from getLevel, which
        // takes a single id.
        levelLocalDataSource.getLevelByNumber(scopeId, levelNumber, LevelEntityByNumberForwarder(callback))
    }

    fun getVenueByRef(ref: String, callback: DataCallback<in VenueEntity>) {
        // The String overload of getVenue looks a venue up by its reference rather than by a
        // numeric id.
        venueLocalDataSource.getVenue(ref, VenueEntityByRefForwarder(callback))
    }

    fun getVenueOffersByType(scopeId: Int, type: String, callback: DataCallback<in VenueOffers>) {
        // Offers are filtered by scope and type inside the offer source, and results come back
        // through a forwarder around the caller's callback.
        venueOfferLocalDataSource.getOffersByType(scopeId, type, VenueOffersForwarder(callback))
    }

    /**
     * This wipes whole local stores regardless of scope. Each of the seven members is checked on
     * its own, so an empty list clears all seven and a list naming all seven clears none. Note
     * that OFFERS guards venue offers and NOTIFICATIONS guards notification configs.
     */
    fun clearAll(rootVenueMembersToIgnore: List<RootVenueMembers>) {
        if (!rootVenueMembersToIgnore.contains(BEACONS)) {
            beaconLocalDataSource.clear()
        }
        if (!rootVenueMembersToIgnore.contains(LEVELS)) {
            levelLocalDataSource.clear()
        }
        if (!rootVenueMembersToIgnore.contains(NAVIGATION_GRAPH)) {
            navigationGraphLocalDataSource.clear()
        }
        if (!rootVenueMembersToIgnore.contains(NOTIFICATIONS)) {
            notificationConfigLocalDataSource.clear()
        }
        if (!rootVenueMembersToIgnore.contains(OFFERS)) {
            venueOfferLocalDataSource.clear()
        }
        if (!rootVenueMembersToIgnore.contains(VENUES)) {
            venueLocalDataSource.clear()
        }
        if (!rootVenueMembersToIgnore.contains(VENUE_CATEGORIES)) {
            venueCategoryLocalDataSource.clear()
        }
    }

    /**
     * The member checks match clearAll, but only rows belonging to scopeId are removed, through
     * each source's delete method. Other scopes stay untouched.
     */
    fun clearScope(scopeId: Int, rootVenueMembersToIgnore: List<RootVenueMembers>) {
        if (!rootVenueMembersToIgnore.contains(BEACONS)) {
            beaconLocalDataSource.deleteBeacons(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(LEVELS)) {
            levelLocalDataSource.deleteLevels(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(NAVIGATION_GRAPH)) {
            navigationGraphLocalDataSource.deleteGraphs(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(NOTIFICATIONS)) {
            notificationConfigLocalDataSource.deleteConfigs(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(OFFERS)) {
            venueOfferLocalDataSource.deleteOffers(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(VENUES)) {
            venueLocalDataSource.deleteVenues(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(VENUE_CATEGORIES)) {
            venueCategoryLocalDataSource.deleteCategories(scopeId)
        }
    }
}
