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
import datasource.BeaconLocalDataSource
import datasource.CompletionCallback
import datasource.DataCallback
import datasource.LevelLocalDataSource
import datasource.ModifiedAtLocalDataSource
import datasource.NavigationGraphLocalDataSource
import datasource.NotificationConfigLocalDataSource
import datasource.RemoteDataSource
import datasource.VenueCategoryLocalDataSource
import datasource.VenueLocalDataSource
import datasource.VenueOfferLocalDataSource

class RootScopeRepository internal constructor(private val remoteDataSource: RemoteDataSource,
                                               private val modifiedAtLocalDataSource: ModifiedAtLocalDataSource,
                                               private val beaconLocalDataSource: BeaconLocalDataSource,
                                               private val levelLocalDataSource: LevelLocalDataSource,
                                               private val venueLocalDataSource: VenueLocalDataSource,
                                               private val venueOfferLocalDataSource: VenueOfferLocalDataSource,
                                               private val venueCategoryLocalDataSource: VenueCategoryLocalDataSource,
                                               private val notificationConfigLocalDataSource: NotificationConfigLocalDataSource,
                                               private val navigationGraphLocalDataSource: NavigationGraphLocalDataSource) {

    /**
     * The in-projected callback accepts a callback declared for this entity type or any supertype
     * of it.
     */
    fun getVenueOffer(id: Int, callback: DataCallback<in VenueOfferEntity>) {
        venueOfferLocalDataSource.getById(id, VenueOfferEntityForwarder(callback))
    }

    fun getVenueCategory(id: Int, callback: DataCallback<in VenueCategoryEntity>) {
        venueCategoryLocalDataSource.getById(id, object : DataCallback<VenueCategoryEntity> {
            override fun onSuccess(data: VenueCategoryEntity) {
                callback.onSuccess(data)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getVenue(id: Int, callback: DataCallback<in VenueEntity>) {
        venueLocalDataSource.getById(id, VenueEntityForwarder(callback))
    }

    fun getVenues(scopeId: Int, callback: DataCallback<in Venues>) {
        venueLocalDataSource.getByScope(scopeId, object : DataCallback<Venues> {
            override fun onSuccess(venues: Venues) {
                callback.onSuccess(venues)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getNavigationGraph(id: Int, callback: DataCallback<in NavigationGraphEntity>) {
        navigationGraphLocalDataSource.getById(id, NavigationGraphEntityForwarder(callback))
    }

    fun getNotificationConfig(id: Int, callback: DataCallback<in NotificationConfigEntity>) {
        notificationConfigLocalDataSource.getById(id, NotificationConfigEntityForwarder(callback))
    }

    fun getVenueOffers(scopeId: Int, callback: DataCallback<in VenueOffers>) {
        venueOfferLocalDataSource.getByScope(scopeId, object : DataCallback<VenueOffers> {
            override fun onSuccess(venueOffers: VenueOffers) {
                callback.onSuccess(venueOffers)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getLevels(scopeId: Int, callback: DataCallback<in Levels>) {
        levelLocalDataSource.getByScope(scopeId, LevelsForwarder(callback))
    }

    fun getLevel(id: Int, callback: DataCallback<in LevelEntity>) {
        levelLocalDataSource.getById(id, LevelEntityForwarder(callback))
    }

    fun getVenueCategories(scopeId: Int, callback: DataCallback<in VenueCategories>) {
        venueCategoryLocalDataSource.getByScope(scopeId, VenueCategoriesForwarder(callback))
    }

    fun getBeacons(scopeId: Int, callback: DataCallback<in Beacons>) {
        beaconLocalDataSource.getByScope(scopeId, BeaconsForwarder(callback))
    }

    fun getNavigationGraphs(scopeId: Int, callback: DataCallback<in NavigationGraphs>) {
        navigationGraphLocalDataSource.getByScope(scopeId, NavigationGraphsForwarder(callback))
    }

    fun getNotificationConfigs(scopeId: Int, callback: DataCallback<in NotificationConfigs>) {
        notificationConfigLocalDataSource.getByScope(scopeId, NotificationConfigsForwarder(callback))
    }

    fun getVenuesByType(scopeId: Int, type: String, callback: DataCallback<in Venues>) {
        venueLocalDataSource.getByScopeAndType(scopeId, type, VenuesForwarder(callback))
    }

    /**
     * True when the stored modification state differs from the empty default for this scope.
     */
    fun hasModifiedAt(scopeId: Int): Boolean {
        // A null result is replaced by the default before comparing, so a missing record and a
        // record equal to ModifiedAtEntity(scopeId) both give false.
        return (modifiedAtLocalDataSource.getModifiedAt(scopeId) ?: ModifiedAtEntity(scopeId)) != ModifiedAtEntity(scopeId)
    }

    fun checkModifiedAt(scopeId: Int, membersToIgnore: List<RootVenueMembers>, callback: CompletionCallback) {
        modifiedAtLocalDataSource.getModifiedAt(scopeId, object : DataCallback<ModifiedAtEntity> {
            override fun onSuccess(modifiedAtLocal: ModifiedAtEntity) {
                updateRemote(scopeId, modifiedAtLocal, membersToIgnore, callback)
            }

            override fun onError(error: DataError) {
                // If the local state cannot be read, the remote update still runs, starting from a
                // fresh ModifiedAtEntity for this scope as if nothing were stored.
                updateRemote(scopeId, ModifiedAtEntity(scopeId), membersToIgnore, callback)
            }
        })
    }

    /**
     * With forceUpdate, the remote modification check runs first and local members are read after
     * it; without it, only local storage is read.
     */
    fun getRootScopeData(forceUpdate: Boolean, scopeId: Int, membersToIgnore: List<RootVenueMembers>, callback: DataCallback<in RootScopeData>) {
        val data = RootScopeData()
        // toMutableList makes a new list, so RootScopeDataCallback gets its own mutable copy and
        // the caller's membersToIgnore is never changed through it.
        val list = membersToIgnore.toMutableList()
        if (forceUpdate) fetchRootScopeData(scopeId, membersToIgnore, data, callback)
        else fetchAll(scopeId, membersToIgnore, RootScopeDataCallback(list, this, scopeId, callback))
    }

    /**
     * Builds a new RootScopeData in which every null member becomes an empty collection, so
     * callers need no null checks; the receiver is not changed.
     */
    private fun RootScopeData.withDefaults(): RootScopeData {
        val result = RootScopeData()
        beacons?.let { result.beacons = it } ?: run { result.beacons = Beacons() }
        levels?.let { result.levels = it } ?: run { result.levels = Levels() }
        navigationGraphDTOs?.let { result.navigationGraphDTOs = it } ?: run { result.navigationGraphDTOs = NavigationGraphs() }
        notificationConfigs?.let { result.notificationConfigs = it } ?: run { result.notificationConfigs = NotificationConfigs() }
        venueCategories?.let { result.venueCategories = it } ?: run { result.venueCategories = VenueCategories() }
        venueOffers?.let { result.venueOffers = it } ?: run { result.venueOffers = VenueOffers() }
        venues?.let { result.venues = it } ?: run { result.venues = Venues() }
        return result
    }

    private fun fetchAll(scopeId: Int, membersToIgnore: List<RootVenueMembers>, callback: DataCallback<in RootScopeData>) {
        val data = RootScopeData()
        // Each entry takes a finish function. All entries write into the same data instance, each
        // one to its own member.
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
                        venueLocalDataSource.getByScope(scopeId, object : DataCallback<Venues> {
                            override fun onSuccess(venues: Venues) {
                                data.venues = venues
                                finish()
                            }

                            override fun onError(error: DataError) {
                                // A read error is not passed on: data.venues stays unset, possibly
                                // null, and finish is still called, just as on success.
                                finish()
                            }
                        })
                    } else {
                        // An ignored member gets an empty collection, not null, so it looks like a
                        // member with no entries.
                        data.venues = Venues()
                        finish()
                    }
                }))

        // ParallelCompletion gets the shared data and the caller's callback.
        parallel(list, ParallelCompletion(callback, data))
    }

    private fun fetchRootScopeData(scopeId: Int, membersToIgnore: List<RootVenueMembers>, data: RootScopeData, callback: DataCallback<in RootScopeData>) {
        checkModifiedAt(scopeId, membersToIgnore, object : CompletionCallback {
            override fun onSuccess() {
                // After a successful check, members are read from local storage into one fresh
                // RootScopeData inside fetchAll, not into data.
                fetchAll(scopeId, membersToIgnore, MembersLoadedCallback(this@RootScopeRepository, callback, data))
            }

            override fun onError(error: DataError) {
                // A failed remote check is passed on as success, not as an error, with data, which
                // here is the still-empty RootScopeData built in getRootScopeData.
                callback.onSuccess(data)
            }
        })
    }

    private fun updateRemote(scopeId: Int, modifiedAtLocal: ModifiedAtEntity, membersToIgnore: List<RootVenueMembers>, callback: CompletionCallback) {
        // The same local state and ignore list go both to the remote request and to
        // RemoteUpdateCallback, so both see one snapshot.
        remoteDataSource.update(scopeId, modifiedAtLocal, membersToIgnore, RemoteUpdateCallback(membersToIgnore, modifiedAtLocal, this, scopeId, callback))
    }

    fun getBeacon(id: Int, callback: DataCallback<in BeaconEntity>) {
        beaconLocalDataSource.getById(id, object : DataCallback<BeaconEntity> {
            override fun onSuccess(data: BeaconEntity) {
                callback.onSuccess(data)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getLevelByNumber(scopeId: Int, levelNumber: Int, callback: DataCallback<in LevelEntity>) {
        levelLocalDataSource.getByScopeAndNumber(scopeId, levelNumber, LevelEntityByNumberForwarder(callback))
    }

    fun getVenueByRef(ref: String, callback: DataCallback<in VenueEntity>) {
        venueLocalDataSource.getByRef(ref, VenueEntityByRefForwarder(callback))
    }

    fun getVenueOffersByType(scopeId: Int, type: String, callback: DataCallback<in VenueOffers>) {
        venueOfferLocalDataSource.getByScopeAndType(scopeId, type, VenueOffersForwarder(callback))
    }

    /**
     * Empties each non-ignored member for every scope. clearScope removes only one scope's rows.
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
     * Members in the ignore list keep their rows for this scope. Every other member loses all rows
     * stored under scopeId.
     */
    fun clearScope(scopeId: Int, rootVenueMembersToIgnore: List<RootVenueMembers>) {
        if (!rootVenueMembersToIgnore.contains(BEACONS)) {
            beaconLocalDataSource.deleteByScope(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(LEVELS)) {
            levelLocalDataSource.deleteByScope(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(NAVIGATION_GRAPH)) {
            navigationGraphLocalDataSource.deleteByScope(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(NOTIFICATIONS)) {
            notificationConfigLocalDataSource.deleteByScope(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(OFFERS)) {
            venueOfferLocalDataSource.deleteByScope(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(VENUES)) {
            venueLocalDataSource.deleteByScope(scopeId)
        }
        if (!rootVenueMembersToIgnore.contains(VENUE_CATEGORIES)) {
            venueCategoryLocalDataSource.deleteByScope(scopeId)
        }
    }
}
