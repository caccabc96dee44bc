/*
 * Acts as the data facade of the module: it wires remote and local data sources into five
 * repositories and exposes their reads and writes either as asynchronous use cases or as
 * deprecated synchronous wrappers. Every asynchronous entry point goes through whenRegistered,
 * which queues the call until a single app registration, started on first demand by registerApp,
 * succeeds or fails, and then runs or fails the queued calls under the object's lock. The
 * registration result is shared state: the OkHttp interceptor added to the shared client builder
 * reads it on each request to fill URL placeholders and the client header. The synchronous
 * wrappers return whatever a repository callback stored before the repository call returned, or
 * their starting value otherwise.
 */
package com.brinovo.android.backspin.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.brinovo.android.backspin.common.BaseModule
import com.brinovo.android.backspin.common.config.DataConfig
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.venue.RootVenue
import com.brinovo.android.backspin.common.network.NetworkHelpers
import com.brinovo.android.backspin.common.network.ACCOUNT_ID_PLACEHOLDER
import com.brinovo.android.backspin.common.network.APP_ID_PLACEHOLDER
import com.brinovo.android.backspin.common.network.LANGUAGE_PLACEHOLDER
import com.brinovo.android.backspin.common.utils.android.runOnMainThread
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.common.utils.usecase.UseCaseHandler
import com.brinovo.android.backspin.data.entities.AppRegistrationEntity
import com.brinovo.android.backspin.data.entities.AssetEntity
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import com.brinovo.android.backspin.data.entities.AssetZoneEntity
import com.brinovo.android.backspin.data.entities.BeaconEntity
import com.brinovo.android.backspin.data.entities.Beacons
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import com.brinovo.android.backspin.data.entities.LevelEntity
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import com.brinovo.android.backspin.data.entities.RootVenues
import com.brinovo.android.backspin.data.entities.VenueCategories
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity
import com.brinovo.android.backspin.data.entities.VenueEntity
import com.brinovo.android.backspin.data.entities.VenueOfferEntity
import com.brinovo.android.backspin.data.entities.VenueOffers
import com.brinovo.android.backspin.data.entities.Venues
import com.brinovo.android.backspin.data.source.local.BckspnDatabase
import com.google.gson.Gson

import callback.OnAppRegistrationFetched
import callback.OnAssetFetched
import callback.OnAssetsFetched
import callback.OnAssetZonesFetched
import callback.OnAssetZoneAlarmsFetched
import callback.OnAssetZoneAlertsFetched
import callback.OnBeaconFetched
import callback.OnBeaconsFetched
import callback.OnCryptoV2KeysFetched
import callback.OnLevelFetched
import callback.OnLevelsFetched
import callback.OnNavigationGraphFetched
import callback.OnNavigationGraphsFetched
import callback.OnNotificationConfigFetched
import callback.OnNotificationConfigsFetched
import callback.OnRootVenuesFetched
import callback.OnVenueFetched
import callback.OnVenueCategoryFetched
import callback.OnVenueCategoriesFetched
import callback.OnVenueOfferFetched
import callback.OnVenueOffersFetched
import callback.OnVenuesFetched

import injection.Injection

import calnemex.AppRegistrationRepository
import calnemex.AssetRepositoryImpl as AssetRepository
import calnemex.CryptoKeyRepository as CryptoRepository
import calnemex.VenuesRepository as RootVenueRepository
import dravenia.AppRegistrationUseCase as RegisterApp
import dravenia.AssetZoneAlarmUseCase as GetZoneAlarms
import dravenia.AssetZoneUseCase as GetAssetZones
import dravenia.AssetsUseCase as GetAssets
import dravenia.ClearRootScopeDataUseCase as UpdateRootVenueData
import dravenia.CryptoV2KeyContainerUseCase as GetCryptoV2Keys
import dravenia.GetBeaconsUseCase as GetBeacons
import dravenia.NavigationGraphsUseCase as GetNavigationGraphs
import dravenia.NotificationConfigsUseCase as GetNotificationConfigs
import dravenia.RootScopeDataUseCase as GetRootScopeData
import dravenia.RootScopeLevelsUseCase as GetLevels
import dravenia.RootScopeVenuesUseCase as GetVenues
import dravenia.UpdateAssetPositionUseCase as UpdatePosition
import dravenia.VenueCategoriesUseCase as GetVenueCategories
import dravenia.VenueOffersUseCase as GetVenueOffersByType
import dravenia.VenueUseCase as GetVenueOffersByObjectRef
import dravenia.VenuesUseCase as GetVenuesByType
import dravenia.ZoneAlertUseCase as SaveZoneAlert
import obridex.AppRegistrationLocalDataSource
import obridex.AssetLocalDataSource
import obridex.BeaconLocalDataSourceImpl as BeaconLocalDataSource
import obridex.CryptoV2KeyLocalDataSource as CryptoV2LocalDataSource
import obridex.LevelLocalDataSourceImpl as LevelLocalDataSource
import obridex.ModifiedAtLocalDataSourceImpl as RootScopeLocalDataSource
import obridex.NavigationGraphLocalDataSource
import obridex.NotificationConfigLocalDataSourceImpl as NotificationConfigLocalDataSource
import obridex.RootVenueLocalDataSourceImpl as RootVenueLocalDataSource
import obridex.VenueCategoryLocalDataSourceImpl as VenueCategoryLocalDataSource
import obridex.VenueLocalDataSourceImpl as VenueLocalDataSource
import obridex.VenueOfferLocalDataSourceImpl as VenueOfferLocalDataSource
import remote.AppRegistrationRepository as AppRegistrationDataSource
import remote.RootScopeDataRepository as RootScopeDataSource
import repository.RootScopeRepository as RootScopeDataRepository
import selbetro.AssetApiImpl as AssetDataSource
import selbetro.CryptoKeysRepository as CryptoDataSource
import selbetro.RootVenuesRepository as RootVenueDataSource
import usecase.GetAssetZoneAlertsUseCase as GetZoneAlerts
import usecase.GetRootVenuesUseCase as GetRootVenues
import usecase.GetVenueOffersUseCase as GetVenueOffers

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * @param context Application context
 * @param config Configuration for the DataModule
 * @param okHttpClientBuilder OkHttpClient builder
 */
class DataModule private constructor(val context: Context,
                                     val config: DataConfig,
                                     private val okHttpClientBuilder: OkHttpClient.Builder,
                                     private val appRegistrationRepository: AppRegistrationRepository,
                                     private val assetRepository: AssetRepository,
                                     private val cryptoRepository: CryptoRepository,
                                     private val rootVenueRepository: RootVenueRepository,
                                     private val rootScopeDataRepository: RootScopeDataRepository
) : BaseModule() {

    /**
     * Set when registration succeeds in registerApp, or when rootScopeDataExists loads a stored
     * registration; once initialized, whenRegistered runs calls directly and interceptRequest
     * fills the app and account placeholders from it.
     */
    lateinit var appRegistration: AppRegistrationEntity
    /**
     * Set only by a failed registration. whenRegistered checks it before appRegistration, so once
     * set every later asynchronous call fails with this error on the main thread, even if
     * appRegistration is present as well.
     */
    lateinit var appRegistrationError: DataError

    /**
     * Keeps a second registration from starting while one is in flight; it is read and set inside
     * the synchronized block of whenRegistered and is not reset after the registration ends.
     */
    private var registering: Boolean = false
    /**
     * Wraps interceptRequest as an OkHttp Interceptor so it can be added to the shared client
     * builder.
     */
    private val interceptor = Interceptor { chain -> interceptRequest(chain) }
    /**
     * Calls that arrived before the registration finished; every access happens under
     * synchronized(this), so queuing and draining cannot interleave.
     */
    private val pendingCalls: MutableList<PendingCall> = ArrayList()

    init {
        // The same builder is handed to every remote data source by the Builder constructor, so
        // the interceptor is attached to that shared builder rather than to one data source.
        okHttpClientBuilder.interceptors().add(interceptor)
    }

    /**
     * Rewrites each outgoing request: replaces its base, fills placeholders and adds the
     * authorization and client headers before passing it on the chain.
     */
    private fun interceptRequest(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // replaceBefore swaps everything ahead of the first "v2/" for config.backspinRestUrl, so a
        // request keeps only its path from "v2/" on; a URL without "v2/" is left as it was. Every
        // occurrence of the language placeholder then becomes config.language.
        var url = request.url.toString().replaceBefore("v2/", config.backspinRestUrl).replace(LANGUAGE_PLACEHOLDER, config.language)

        val clientId: String
        // Until a registration is known, the app and account placeholders stay in the URL as they
        // are and the header leaves out the client field.
        if(this::appRegistration.isInitialized) {
            url = url.replace(APP_ID_PLACEHOLDER, appRegistration.result.appId.toString())
                    .replace(ACCOUNT_ID_PLACEHOLDER, appRegistration.result.accountId.toString())
            // With a registration this yields
            // p:android/<release>,v:6.0.0,client:<deviceId>,app:<package>; the other branch yields
            // the same string without the client field.
            clientId = "p:android/" + Build.VERSION.RELEASE + ",v:6.0.0,client:" + appRegistration.deviceId + ",app:" + context.applicationInfo.packageName
        } else {
            clientId = "p:android/" + Build.VERSION.RELEASE + ",v:6.0.0,app:" + context.applicationInfo.packageName
        }

        // addHeader appends rather than replaces, so a request that already carries one of these
        // headers goes out with two values for it.
        val authorizedRequest = request.newBuilder()
                .addHeader("Authorization", config.authKey)
                .addHeader("X-Brinovo-Client", clientId)
                .url(url)
                .build()
        // The rewritten request stands in for the original; the response from the rest of the
        // chain is returned unchanged.
        return chain.proceed(authorizedRequest)
    }

    /**
     * Clean data associated with the specified [scopeIds]
     * If no scopeIds are passed, all data will be deleted
     */
    fun clean(vararg scopeIds: Int) {
        // With no scope ids everything is cleared in one call per repository; otherwise each given
        // id is cleared on its own.
        if(scopeIds.isEmpty()) {
            rootScopeDataRepository.clearAll(emptyList())
            rootVenueRepository.clear()
        } else {
            // Example: clean(3, 7) removes scope 3's scope data and root venues, then scope 7's.
            scopeIds.toList().forEach {
                rootScopeDataRepository.clearScope(it, emptyList())
                rootVenueRepository.deleteRootVenues(it)
            }
        }
        // These three stores are cleared whatever scopes were given. The in-memory appRegistration
        // and appRegistrationError fields are not touched, so later calls keep the registration
        // state they had before clean.
        appRegistrationRepository.clear()
        assetRepository.clearCache()
        cryptoRepository.clear()
    }

    /**
     * Removes all asset data from DataModule (local persistence)
     */
    fun deleteAssetData() {
        // Only the asset repository cache is cleared; registration, crypto keys and scope data
        // stay.
        assetRepository.clearCache()
    }

    override fun destroy() {
        // Queued calls are dropped without running either their use case or their error callback;
        // the registration fields are kept.
        pendingCalls.clear()
    }

    /**
     * Returns what the repository's onFetched stored before getAsset returned; if the repository
     * answered with an error, or answered after returning, the result is null.
     */
    @Deprecated("Use the async method instead!")
    fun getAssetById(assetId: String): AssetEntity? {
        var entity: AssetEntity? = null
        assetRepository.getAsset(assetId, object : OnAssetFetched {
            override fun onFetched(result: AssetEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Gets the asset zones
     */
    fun getAssetZones(isForced: Boolean, scopeId: Int, callback: UseCase.UseCaseCallback<GetAssetZones.ResponseValue>) {
        // whenRegistered defers the use case until registration is known; after a failed
        // registration the callback gets that error instead and the use case never runs.
        whenRegistered({ callback.onError(it) }) {
            // Each call builds a fresh use case from Injection around the shared repository and
            // lets UseCaseHandler run it and deliver its result to the callback.
            UseCaseHandler.getInstance().execute(Injection.provideGetAssetZones(assetRepository),
                    GetAssetZones.RequestValues(isForced, scopeId), callback)
        }
    }

    /**
     * Gets the assets for the [userToken]
     * you can optionally pass [externalIds]
     */
    @JvmOverloads
    fun getAssets(isForced: Boolean, userToken: String, scopeId: Int, externalIds: List<String> = emptyList(), callback: UseCase.UseCaseCallback<GetAssets.ResponseValue>) {
        // externalIds defaults to an empty list, and through @JvmOverloads Java callers also get
        // an overload without it.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetAssets(assetRepository),
                    GetAssets.RequestValues(isForced, userToken, scopeId, externalIds), callback)
        }
    }

    /**
     * Saves the [zoneAlert]
     */
    fun saveZoneAlert(zoneAlert: AssetZoneAlertEntity, callback: UseCase.UseCaseCallback<SaveZoneAlert.ResponseValue>) {
        // The alert is sent only once registration has succeeded; a failed registration reports
        // its error to the callback instead.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideSaveZoneAlert(assetRepository),
                    SaveZoneAlert.RequestValues(zoneAlert), callback)
        }
    }

    /**
     * Same pattern as getAssetById: the beacon stored synchronously by onFetched, or null on error
     * or on later delivery.
     */
    @Deprecated("Use the async method instead!")
    fun getBeaconById(id: Int): BeaconEntity? {
        var entity: BeaconEntity? = null
        rootScopeDataRepository.getBeacon(id, object : OnBeaconFetched {
            override fun onFetched(result: BeaconEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Gets all beacons based on [scopeId]
     */
    fun getBeacons(scopeId: Int, isForced: Boolean, callback: UseCase.UseCaseCallback<GetBeacons.Response>) {
        // The request takes scopeId first and isForced second, the reverse of the order used by
        // the asset requests.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetBeacons(rootScopeDataRepository),
                    GetBeacons.Request(scopeId, isForced), callback)
        }
    }

    /**
     * Gets CryptoV2 keys
     */
    fun getCryptoV2Keys(isForced: Boolean, callback: UseCase.UseCaseCallback<GetCryptoV2Keys.Response>) {
        // isForced goes straight into the request; updateRootVenueData runs the same use case with
        // the flag fixed to true.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetCryptoV2Keys(cryptoRepository),
                    GetCryptoV2Keys.Request(isForced), callback)
        }
    }

    /**
     * Returns null unless the repository delivers the level through onFetched before getLevel
     * returns.
     */
    @Deprecated("Use the async method instead!")
    fun getLevelById(id: Int): LevelEntity? {
        var entity: LevelEntity? = null
        rootScopeDataRepository.getLevel(id, object : OnLevelFetched {
            override fun onFetched(result: LevelEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Looks up by scope and level number instead of id; onError is empty, so a missing level and a
     * failed read both give null.
     */
    @Deprecated("Use the async method instead!")
    fun getLevelByNumber(scopeId: Int, levelNumber: Int): LevelEntity? {
        var entity: LevelEntity? = null
        rootScopeDataRepository.getLevelByNumber(scopeId, levelNumber, object : OnLevelFetched {
            override fun onFetched(result: LevelEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Gets levels (floor levels) based on [scopeId]
     */
    fun getLevels(scopeId: Int, isForced: Boolean, callback: UseCase.UseCaseCallback<GetLevels.ResponseValue>) {
        // Registration-gated like the other scope reads; scopeId and isForced go into the request
        // unchanged.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetLevels(rootScopeDataRepository),
                    GetLevels.RequestValues(scopeId, isForced), callback)
        }
    }

    /**
     * A failed lookup and an unknown id both end as null, since onError stores nothing.
     */
    @Deprecated("Use the async method instead!")
    fun getNavigationGraphById(id: Int): NavigationGraphEntity? {
        var entity: NavigationGraphEntity? = null
        rootScopeDataRepository.getNavigationGraph(id, object : OnNavigationGraphFetched {
            override fun onFetched(result: NavigationGraphEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Gets navigation graphs based on the [scopeId]
     */
    fun getNavigationGraphs(scopeId: Int, isForced: Boolean, callback: UseCase.UseCaseCallback<GetNavigationGraphs.Response>) {
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetNavigationGraphs(rootScopeDataRepository),
                    GetNavigationGraphs.Request(scopeId, isForced), callback)
        }
    }

    /**
     * Null unless onFetched ran synchronously; errors are dropped without a log.
     */
    @Deprecated("Use the async method instead!")
    fun getNotificationConfigById(id: Int): NotificationConfigEntity? {
        var entity: NotificationConfigEntity? = null
        rootScopeDataRepository.getNotificationConfig(id, object : OnNotificationConfigFetched {
            override fun onFetched(result: NotificationConfigEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Get notification configs
     */
    fun getNotificationConfigs(scopeId: Int, isForced: Boolean, callback: UseCase.UseCaseCallback<GetNotificationConfigs.Response>) {
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetNotificationConfigs(rootScopeDataRepository),
                    GetNotificationConfigs.Request(scopeId, isForced), callback)
        }
    }

    /**
     * Gets all data tied to a `scopeId`
     * The members to ignore are taken from the config
     */
    fun getRootScopeData(scopeId: Int,
                         callback: UseCase.UseCaseCallback<GetRootScopeData.Response>) {
        // Unlike the other scope reads this has no force parameter; the members to skip come from
        // config.defaultRootVenueMembersToIgnore and the third request value is fixed at false.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetRootScopeData(rootScopeDataRepository),
                    GetRootScopeData.Request(scopeId, config.defaultRootVenueMembersToIgnore, false), callback)
        }
    }

    /**
     * Gets all `RootVenues` from the backend or local db
     */
    fun getRootVenues(isForced: Boolean, callback: UseCase.UseCaseCallback<GetRootVenues.Response>) {
        // Covers all root venues, so no scope id is passed; the request carries only isForced.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetRootVenues(rootVenueRepository),
                    GetRootVenues.Request(isForced), callback)
        }
    }

    /**
     * Not marked deprecated, yet works like the deprecated lookups: null unless onFetched ran
     * before getVenue returned.
     */
    fun getVenueById(id: Int): VenueEntity? {
        var entity: VenueEntity? = null
        rootScopeDataRepository.getVenue(id, object : OnVenueFetched {
            override fun onFetched(result: VenueEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Resolves a venue by its object reference through getVenueByRef; errors are ignored and leave
     * the result null.
     */
    fun getVenueByObjectRef(ref: String): VenueEntity? {
        var entity: VenueEntity? = null
        rootScopeDataRepository.getVenueByRef(ref, object : OnVenueFetched {
            override fun onFetched(result: VenueEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Get venue categories based on the [scopeId]
     */
    fun getVenueCategories(scopeId: Int, isForced: Boolean, callback: UseCase.UseCaseCallback<GetVenueCategories.Response>) {
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetVenueCategories(rootScopeDataRepository),
                    GetVenueCategories.Request(scopeId, isForced), callback)
        }
    }

    /**
     * Same synchronous pattern; a category arriving after getVenueCategory returns is lost.
     */
    @Deprecated("Use the async method instead!")
    fun getVenueCategoryById(id: Int): VenueCategoryEntity? {
        var entity: VenueCategoryEntity? = null
        rootScopeDataRepository.getVenueCategory(id, object : OnVenueCategoryFetched {
            override fun onFetched(result: VenueCategoryEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Same synchronous pattern; a failed or late offer read gives null.
     */
    @Deprecated("Use the async method instead!")
    fun getVenueOfferById(id: Int): VenueOfferEntity? {
        var entity: VenueOfferEntity? = null
        rootScopeDataRepository.getVenueOffer(id, object : OnVenueOfferFetched {
            override fun onFetched(result: VenueOfferEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    /**
     * Registration-gated; scopeId and isForced go into the request in that order.
     */
    fun getVenueOffers(scopeId: Int, isForced: Boolean, callback: UseCase.UseCaseCallback<GetVenueOffers.Response>) {
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetVenueOffers(rootScopeDataRepository),
                    GetVenueOffers.Request(scopeId, isForced), callback)
        }
    }

    fun getVenueOffersByObjectRef(objectRef: String, force: Boolean, callback: UseCase.UseCaseCallback<GetVenueOffersByObjectRef.Response>) {
        whenRegistered({ callback.onError(it) }) {
            // Builds the use case from rootScopeDataRepository, so these offers come from the same
            // store as the scope-based offer reads.
            UseCaseHandler.getInstance().execute(Injection.provideGetVenueOffersByObjectRef(rootScopeDataRepository),
                    GetVenueOffersByObjectRef.Request(objectRef), callback)
        }
    }

    fun getVenueOffersByType(scopeId: Int, offerType: String, force: Boolean,
                             callback: UseCase.UseCaseCallback<GetVenueOffersByType.Response>) {
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetVenueOffersByType(rootScopeDataRepository),
                    GetVenueOffersByType.Request(scopeId, offerType), callback)
        }
    }

    fun getVenues(scopeId: Int, isForced: Boolean, callback: UseCase.UseCaseCallback<GetVenues.ResponseValue>) {
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetVenues(rootScopeDataRepository),
                    GetVenues.RequestValues(scopeId, isForced), callback)
        }
    }

    fun getVenuesByType(scopeId: Int, venueType: String, force: Boolean, callback: UseCase.UseCaseCallback<GetVenuesByType.ResponseValue>) {
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetVenuesByType(rootScopeDataRepository),
                    GetVenuesByType.RequestValues(scopeId, venueType), callback)
        }
    }

    /**
     * Get AssetZoneAlarms of the assets for the [userToken]
     * you can optionally pass [assetIds] to filter for specific assets
     */
    @JvmOverloads
    fun getZoneAlarms(isForced: Boolean, userToken: String, scopeId: Int, assetIds: List<String> = emptyList(), callback: UseCase.UseCaseCallback<GetZoneAlarms.ResponseValue>) {
        // assetIds defaults to empty and goes unchanged into the request, so any filtering by it
        // happens in the use case, not here.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetZoneAlarms(assetRepository),
                    GetZoneAlarms.RequestValues(isForced, userToken, scopeId, assetIds), callback)
        }
    }

    /**
     * Get AssetZoneAlerts of the assets for the [userToken]
     */
    fun getZoneAlerts(isForced: Boolean, userToken: String, scopeId: Int, callback: UseCase.UseCaseCallback<GetZoneAlerts.Response>) {
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideGetZoneAlerts(assetRepository),
                    GetZoneAlerts.Request(isForced, userToken, scopeId), callback)
        }
    }

    /**
     * Returns true if all data specific to the [scopeId] has been loaded
     * Returns false otherwise
     */
    fun rootScopeDataExists(scopeId: Int): Boolean {
        // Starts from the in-memory registration; if there is none, a stored one is looked up
        // below.
        var condition = this::appRegistration.isInitialized
        if (!condition) {
            // Only a registration delivered before get returns counts. A found one is also stored
            // in appRegistration, which lets later whenRegistered calls run at once and the
            // interceptor use its ids without registerApp ever running.
            appRegistrationRepository.get(object : OnAppRegistrationFetched {
                override fun onFetched(result: AppRegistrationEntity) {
                    appRegistration = result
                    condition = true
                }

                override fun onError(error: DataError) {
                    condition = false
                }
            })
        }
        // && short-circuits, so without a registration neither repository is asked. Example:
        // registration known and root venues stored for scope 5, but no modifiedAt for scope 5,
        // gives false.
        return condition && rootVenueRepository.hasRootVenues(scopeId) && rootScopeDataRepository.hasModifiedAt(scopeId)
    }

    /**
     * Updates the [position] of the asset with the [assetId]
     */
    fun updatePosition(assetId: String, position: AssetPositionEntity, callback: UseCase.UseCaseCallback<UpdatePosition.Response>) {
        // The update is sent only after registration; assetId and position go unchanged into the
        // request.
        whenRegistered({ callback.onError(it) }) {
            UseCaseHandler.getInstance().execute(Injection.provideUpdatePosition(assetRepository),
                    UpdatePosition.Request(assetId, position), callback)
        }
    }

    /**
     * Updates the data of the [rootVenue] and reloads the CryptoV2 keys
     */
    fun updateRootVenueData(rootVenue: RootVenue, membersToIgnore: List<RootVenueMembers>,
                            callback: UseCase.UseCaseCallback<Boolean>) {
        // Both updates start only after registration, and their two results are combined into one
        // Boolean callback.
        whenRegistered({ callback.onError(it) }) {
            // null means still running, true or false is the outcome of the root venue update; the
            // keys update has its own pair of variables below.
            var isSuccessful: Boolean? = null
            var error: DataError? = null
            var isKeysSuccessful: Boolean? = null
            var keysError: DataError? = null
            // reports to the callback once both updates have finished
            val completionCheck = {
                val rootVenueUpdated = isSuccessful
                val keysUpdated = isKeysSuccessful
                if (rootVenueUpdated != null && keysUpdated != null) {
                    // Success needs both; otherwise the root venue error is preferred over the
                    // keys error. Example: venue update succeeds and keys fail gives
                    // onError(keysError); both fail gives onError(error).
                    if (rootVenueUpdated && keysUpdated) {
                        callback.onSuccess(true)
                    } else {
                        (error ?: keysError)?.let { callback.onError(it) }
                    }
                }
            }
            // Runs the update for rootVenue.ownScopeId with membersToIgnore. This request and the
            // keys request are started one after the other without waiting, so either may finish
            // first.
            UseCaseHandler.getInstance().execute(Injection.provideUpdateRootVenueData(rootScopeDataRepository), UpdateRootVenueData.Request(rootVenue.ownScopeId, membersToIgnore),
                    object : UseCase.UseCaseCallback<UpdateRootVenueData.Response> {
                        override fun onSuccess(response: UpdateRootVenueData.Response) {
                            isSuccessful = true
                            completionCheck()
                        }

                        override fun onError(failure: DataError) {
                            // The failure is kept so completionCheck can report it once the keys
                            // request has also finished.
                            isSuccessful = false
                            error = failure
                            completionCheck()
                        }
                    })
            // The keys request always passes true for the flag that getCryptoV2Keys receives as
            // isForced.
            UseCaseHandler.getInstance().execute(Injection.provideGetCryptoV2Keys(cryptoRepository), GetCryptoV2Keys.Request(true),
                    object : UseCase.UseCaseCallback<GetCryptoV2Keys.Response> {
                        override fun onSuccess(response: GetCryptoV2Keys.Response) {
                            isKeysSuccessful = true
                            completionCheck()
                        }

                        override fun onError(failure: DataError) {
                            isKeysSuccessful = false
                            keysError = failure
                            completionCheck()
                        }
                    })
        }
    }

    /**
     * Returns the zones only if onFetched ran before getZones returned; otherwise an empty list,
     * the same as on error.
     */
    @Deprecated("Use the async method instead!")
    fun getAssetZones(rootVenueId: Int): List<AssetZoneEntity> {
        var entities: List<AssetZoneEntity> = emptyList()
        assetRepository.getZones(rootVenueId, object : OnAssetZonesFetched {
            override fun onFetched(result: List<AssetZoneEntity>) {
                entities = result
            }

            override fun onError(error: DataError) {}
        })
        return entities
    }

    @Deprecated("Use the async method instead!")
    fun getAssets(rootVenueId: Int): List<AssetEntity> {
        var entities: List<AssetEntity> = emptyList()
        // Uses the same repository call as the external-id lookup, with an empty external id list.
        assetRepository.getAssetsByExternalIds(rootVenueId, emptyList(), object : OnAssetsFetched {
            override fun onFetched(result: List<AssetEntity>) {
                entities = result
            }

            override fun onError(error: DataError) {}
        })
        return entities
    }

    @Deprecated("Use the async method instead!")
    fun getBeacons(scopeId: Int): Beacons {
        // Starts from an empty Beacons, so the caller gets a non-null container even when
        // onFetched never runs.
        var response = Beacons()
        rootScopeDataRepository.getBeacons(scopeId, object : OnBeaconsFetched {
            override fun onFetched(result: Beacons) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    @Deprecated("Use the async method instead!")
    fun getCryptoV2Keys(): CryptoV2KeyContainerEntity {
        // Errors leave the freshly constructed container in place.
        var entity = CryptoV2KeyContainerEntity()
        cryptoRepository.fetchCryptoKeys(object : OnCryptoV2KeysFetched {
            override fun onFetched(result: CryptoV2KeyContainerEntity) {
                entity = result
            }

            override fun onError(error: DataError) {}
        })
        return entity
    }

    @Deprecated("Use the async method instead!")
    fun getLevels(scopeId: Int): Levels {
        // A new Levels is the result on error or late delivery.
        var response = Levels()
        rootScopeDataRepository.getLevels(scopeId, object : OnLevelsFetched {
            override fun onFetched(result: Levels) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    @Deprecated("Use the async method instead!")
    fun getNavigationGraphs(scopeId: Int): NavigationGraphs {
        var response = NavigationGraphs()
        rootScopeDataRepository.getNavigationGraphs(scopeId, object : OnNavigationGraphsFetched {
            override fun onFetched(result: NavigationGraphs) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    @Deprecated("Use the async method instead!")
    fun getNotificationConfigs(scopeId: Int): NotificationConfigs {
        var response = NotificationConfigs()
        rootScopeDataRepository.getNotificationConfigs(scopeId, object : OnNotificationConfigsFetched {
            override fun onFetched(result: NotificationConfigs) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    @Deprecated("Use the async method instead!")
    fun getRootVenues(): RootVenues {
        var response = RootVenues()
        // Loads all root venues through loadRootVenues; there is no scope filter here.
        rootVenueRepository.loadRootVenues(object : OnRootVenuesFetched {
            override fun onFetched(result: RootVenues) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    @Deprecated("Use the async method instead!")
    fun getVenueCategories(scopeId: Int): VenueCategories {
        var response = VenueCategories()
        rootScopeDataRepository.getVenueCategories(scopeId, object : OnVenueCategoriesFetched {
            override fun onFetched(result: VenueCategories) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    @Deprecated("Use the async method instead!")
    fun getVenueOffers(scopeId: Int): VenueOffers {
        var response = VenueOffers()
        rootScopeDataRepository.getVenueOffers(scopeId, object : OnVenueOffersFetched {
            override fun onFetched(result: VenueOffers) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    @Deprecated("Use the async method instead!")
    fun getVenues(scopeId: Int): Venues {
        var response = Venues()
        rootScopeDataRepository.getVenues(scopeId, object : OnVenuesFetched {
            override fun onFetched(result: Venues) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    /**
     * Get AssetZoneAlarms of the given [assetIds], or of all assets of the root venue
     */
    @Deprecated("Use the async method instead!")
    fun getZoneAlarms(rootVenueId: Int, assetIds: List<String> = emptyList()): List<AssetZoneAlarmEntity> {
        var entities: List<AssetZoneAlarmEntity> = emptyList()
        // Without given asset ids, the ids come from the deprecated synchronous getAssets, so they
        // are only as complete as that call's immediate answer.
        val assets = if (assetIds.isEmpty()) getAssets(rootVenueId) else emptyList()
        // Example: with assetIds [a, b], assets stays empty and the list is [a, b]; with no ids
        // and getAssets returning assets x and y, it becomes [x, y].
        val assetIdList = assetIds.toMutableList()
        assets.forEach { assetIdList.add(it.id) }
        val callback = object : OnAssetZoneAlarmsFetched {
            override fun onFetched(result: List<AssetZoneAlarmEntity>) {
                entities = result
            }

            override fun onError(error: DataError) {}
        }
        // With no known assets, the alarms are requested by root venue. Otherwise they are
        // requested for exactly the asset ids given or found.
        if (assetIdList.isEmpty()) {
            assetRepository.getVenueAlarms(rootVenueId, callback)
        } else {
            assetRepository.getAlarms(assetIdList, callback)
        }
        return entities
    }

    /**
     * Get AssetZoneAlerts of all assets of the root venue
     */
    @Deprecated("Use the async method instead!")
    fun getZoneAlerts(rootVenueId: Int): List<AssetZoneAlertEntity> {
        var entities: List<AssetZoneAlertEntity> = emptyList()
        // Unlike getZoneAlarms there is no venue-wide fallback: with no assets found, getAlerts is
        // called with an empty id list.
        val assets = getAssets(rootVenueId)
        val assetIdList = mutableListOf<String>()
        assets.forEach { assetIdList.add(it.id) }
        assetRepository.getAlerts(assetIdList, object : OnAssetZoneAlertsFetched {
            override fun onFetched(result: List<AssetZoneAlertEntity>) {
                entities = result
            }

            override fun onError(error: DataError) {}
        })
        return entities
    }

    /**
     * Get [offerType] venue offers based on the [scopeId]
     */
    @Deprecated("Use the async method instead!")
    fun getVenueOffers(scopeId: Int, offerType: String): VenueOffers {
        var response = VenueOffers()
        // Looks up by type through getVenueOffersByType; a failure leaves the empty VenueOffers.
        rootScopeDataRepository.getVenueOffersByType(scopeId, offerType, object : OnVenueOffersFetched {
            override fun onFetched(result: VenueOffers) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    @Deprecated("Use the async method instead!")
    fun getVenues(scopeId: Int, venueType: String): Venues {
        var response = Venues()
        // Looks up by type through getVenuesByType; a failure leaves the empty Venues.
        rootScopeDataRepository.getVenuesByType(scopeId, venueType, object : OnVenuesFetched {
            override fun onFetched(result: Venues) {
                response = result
            }

            override fun onError(error: DataError) {}
        })
        return response
    }

    /**
     * Runs [useCaseCall] once the app is registered, [errorCall] gets the error if the registration failed
     */
    private fun whenRegistered(errorCall: (DataError) -> Unit, useCaseCall: () -> Unit) {
        // The lock makes the state checks and the queue update one step, so two first calls cannot
        // both start a registration.
        synchronized(this) {
            // An earlier failure wins: the error is replayed on the main thread for every later
            // call and registration is not retried.
            if (this::appRegistrationError.isInitialized) {
                runOnMainThread { errorCall(appRegistrationError) }
            } else if (this::appRegistration.isInitialized) {
                // With a registration present the use case runs at once on the caller's thread,
                // still inside the lock.
                useCaseCall()
            } else {
                // Only the first unregistered call starts registerApp; later ones just join the
                // queue.
                if (!registering) {
                    registering = true
                    registerApp()
                }
                // The call waits here until registerApp's callback drains the list.
                pendingCalls.add(PendingCall(useCaseCall, errorCall))
            }
        }
    }

    /**
     * Registers the app and then runs or fails the pending calls
     */
    private fun registerApp() {
        // The registration is identified by the client id from NetworkHelpers. The device id used
        // later in the X-Brinovo-Client header comes from the stored registration.
        val clientId = NetworkHelpers.getClientId(context)
        // The entity is built from the client id only; the entity in the response, not this one,
        // becomes appRegistration.
        val entity = AppRegistrationEntity(clientId)
        UseCaseHandler.getInstance().execute(Injection.provideRegisterApp(appRegistrationRepository), RegisterApp.RequestValues(entity),
                object : UseCase.UseCaseCallback<RegisterApp.ResponseValue> {
                    override fun onSuccess(response: RegisterApp.ResponseValue) {
                        Logger.Database.d("app registration successful appId: " + response.appRegistration.result.appId
                                + " accountId: " + response.appRegistration.result.accountId)
                        // Stored before the queue is drained, so calls arriving from now on pass
                        // whenRegistered directly.
                        appRegistration = response.appRegistration
                        synchronized(this@DataModule) {
                            // Queued calls run in arrival order while the lock is held, so
                            // whenRegistered cannot add to the list during the loop.
                            pendingCalls.forEach { it.useCaseCall() }
                            pendingCalls.clear()
                        }
                    }

                    override fun onError(error: DataError) {
                        Logger.Database.e("app registration failed: " + error.getMessage(context))
                        // Kept for the rest of the object's life, so later calls fail fast in
                        // whenRegistered.
                        appRegistrationError = error
                        synchronized(this@DataModule) {
                            // Each queued call gets the same error through its own errorCall;
                            // unlike the branch in whenRegistered, DataModule does not post this
                            // one to the main thread itself.
                            pendingCalls.forEach { it.errorCall(error) }
                            pendingCalls.clear()
                        }
                    }
                })
        registering = true
    }

    /**
     *  Gets [AssetZoneAlertEntity]s based on [assetIds]
     */
    @Deprecated("Use the async method instead!")
    fun getZoneAlerts(assetIds: List<String>): List<AssetZoneAlertEntity> {
        // Asks for the alerts of exactly the given ids; an empty list is passed through as is.
        var responseList: List<AssetZoneAlertEntity> = emptyList()
        assetRepository.getAlerts(assetIds, object : OnAssetZoneAlertsFetched {
            override fun onFetched(result: List<AssetZoneAlertEntity>) {
                responseList = result
            }

            override fun onError(error: DataError) {}
        })
        return responseList
    }

    /**
     * Collects the platform and library objects needed to build a DataModule; Gson, the database
     * and the shared preferences are consumed only by the secondary constructor.
     */
    class Builder(val context: Context,
                  val config: DataConfig,
                  val okHttpClientBuilder: OkHttpClient.Builder,
                  val gson: Gson,
                  val database: BckspnDatabase,
                  val sharedPreferences: SharedPreferences) {

        fun build(): DataModule {
            // Both constructors are private, so this is the only way to obtain a DataModule.
            return DataModule(this)
        }

    }

    /**
     * Builds each repository from a remote source on the shared OkHttp builder and Gson plus a
     * local source on its DAO; the root scope repository also gets one local source per data kind,
     * each paired with rootScopeDao.
     */
    private constructor(builder: Builder) : this(builder.context,
            builder.config,
            builder.okHttpClientBuilder,
            AppRegistrationRepository(
                    AppRegistrationDataSource(builder.okHttpClientBuilder, builder.gson),
                    AppRegistrationLocalDataSource(builder.database.appRegistrationDao())
            ),
            AssetRepository(
                    AssetDataSource(builder.okHttpClientBuilder, builder.gson),
                    AssetLocalDataSource(builder.database.assetDao(), builder.sharedPreferences)
            ),
            CryptoRepository(
                    CryptoDataSource(builder.okHttpClientBuilder, builder.gson),
                    CryptoV2LocalDataSource(builder.database.cryptoDao())
            ),
            RootVenueRepository(
                    RootVenueDataSource(builder.okHttpClientBuilder, builder.gson),
                    RootVenueLocalDataSource(builder.database.rootVenueDao(), builder.sharedPreferences)
            ),
            RootScopeDataRepository(
                    RootScopeDataSource(builder.okHttpClientBuilder, builder.gson),
                    RootScopeLocalDataSource(builder.database.rootScopeDao()),
                    BeaconLocalDataSource(builder.database.beaconDao(), builder.database.rootScopeDao()),
                    LevelLocalDataSource(builder.database.levelDao(), builder.database.rootScopeDao()),
                    VenueLocalDataSource(builder.database.venueDao(), builder.database.rootScopeDao()),
                    VenueOfferLocalDataSource(builder.database.venueOfferDao(), builder.database.rootScopeDao()),
                    VenueCategoryLocalDataSource(builder.database.venueCategoryDao(), builder.database.rootScopeDao()),
                    NotificationConfigLocalDataSource(builder.database.notificationConfigDao(), builder.database.rootScopeDao()),
                    NavigationGraphLocalDataSource(builder.database.navigationGraphDao(), builder.database.rootScopeDao())
            )
    )

    companion object

    /**
     * A call waiting for the app registration
     */
    class PendingCall(val useCaseCall: () -> Unit, val errorCall: (DataError) -> Unit)
}
