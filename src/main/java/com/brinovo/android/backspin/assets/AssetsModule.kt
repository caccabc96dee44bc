package com.brinovo.android.backspin.assets

import android.content.Context

import com.brinovo.android.backspin.assets.exception.MissingUserTokenError
import com.brinovo.android.backspin.assets.model.Asset
import com.brinovo.android.backspin.assets.model.AssetPosition
import com.brinovo.android.backspin.assets.model.Zone
import com.brinovo.android.backspin.assets.model.ZoneAlarm
import com.brinovo.android.backspin.assets.model.ZoneAlert
import com.brinovo.android.backspin.assets.watcher.AssetWatcher
import com.brinovo.android.backspin.assets.watcher.AssetsWebSocketClient
import com.brinovo.android.backspin.common.BaseModule
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.exception.NoRootVenueLoadedException
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.venue.RootVenue
import com.brinovo.android.backspin.common.network.stomp.LifecycleEvent
import com.brinovo.android.backspin.common.utils.parallel.parallel
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.DataModule
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity

import dravenia.AssetZoneAlarmUseCase
import dravenia.AssetZoneUseCase
import dravenia.AssetsUseCase
import dravenia.UpdateAssetPositionUseCase
import dravenia.ZoneAlertUseCase

import di.ServiceProvider
import lorrinex.toAssetPosition
import lorrinex.toAssets
import lorrinex.toZoneAlert
import lorrinex.toZones

class AssetsModule(
    val applicationContext: Context,
    private val dataModule: DataModule
) : BaseModule(),
    AssetsWebSocketClient.AssetPositionListener,
    AssetsWebSocketClient.ZoneAlertListener,
    AssetsWebSocketClient.LifeCycleListener {

    /**
     * Set from the most recently added watcher; start() and the token setter check isInitialized
     * before use.
     */
    lateinit var rootVenue: RootVenue

    /**
     * Timeout in milliseconds (10 seconds) handed to the WebSocket client.
     */
    private val timeoutMillis = 10_000L
    private val watchers = mutableSetOf<AssetWatcher>()
    private var webSocketClient: AssetsWebSocketClient? = null
    var isStarted = false
        private set
    internal val zones = mutableListOf<Zone>()
    internal val assets = mutableListOf<Asset>()

    var userToken: String = dataModule.config.userToken
        set(value) {
            // Order matters: the client is stopped and stored asset data is deleted before the new
            // token takes effect, so nothing loaded under the old token is kept or reused.
            if (field != value) {
                stop()
                clear()
                field = value
                // Restart with the new token if a root venue is known.
                if (this::rootVenue.isInitialized) {
                    start()
                }
            }
        }

    init {
        // The property initializer already holds this value, so the setter sees no change and
        // neither stops, clears nor starts anything here.
        userToken = dataModule.config.userToken
    }

    /**
     * Checks if an userToken was defined by [Config.userToken]
     * or after setting [AssetsModule.userToken].
     *
     * @throws MissingUserTokenError if the user token is empty
     */
    private fun checkUserToken() {
        if (userToken.isEmpty())
            throw MissingUserTokenError(
                "Asset User Token must be set before using AssetWatchers"
            )
    }

    /**
     * Starts the internal WebSocket client that listens to Asset updates.
     * Will not start the WebSocket client if it is already running,
     * no [RootVenue] is set, the user token is empty or no [AssetWatcher] is registered.
     */
    private fun startClientIfNeeded() {
        // A running client is reused, so adding further watchers neither reloads data nor opens a
        // second connection.
        if (webSocketClient?.isRunning == true) {
            return // Return if webSocketClient is running
        }

        // All three are required: the root venue id scopes the data loads, the token authenticates
        // them, and without watchers there is no one to notify.
        if (!this::rootVenue.isInitialized
            || userToken.isEmpty() // Return if user token is missing.
            || watchers.isEmpty()
        ) { // Return if no watch listener are registered yet
            return
        }

        // Load initial data like assets and zones
        loadInitialData()

        // Create new WebSocketClient that listens for asset updates
        webSocketClient = createWebSocketClient(userToken)
        webSocketClient?.start() // Start Update listener
    }

    /**
     * Stops the WebSocketClient if there are no more [AssetWatcher]s assigned.
     */
    private fun stopClientIfIdle() {
        // Only stops when no watcher remains; removing one of several watchers keeps the
        // connection open.
        if (webSocketClient?.isRunning == true && watchers.isEmpty()) {
            stop() // Stop listening for asset updates, when no one observes
        }
    }

    /**
     * Add an [AssetWatcher] which defines a set of asset position update changes
     * to listen on.
     *
     * @param watcher an [AssetWatcher] that defines listeners for incoming location changes
     * @return a boolean to indicate if the given [AssetWatcher] was added.
     */
    fun addWatcher(watcher: AssetWatcher): Boolean {
        // Throws before registering, so a watcher is never stored while the token is empty.
        checkUserToken()
        if (watchers.add(watcher)) {
            // Each newly added watcher replaces the root venue, so the most recently added watcher
            // decides which venue is loaded and watched.
            rootVenue = watcher.rootVenue
            // The client may already be connected from earlier watchers, so a new watcher is told
            // the current state at once instead of waiting for the next open or close event.
            notifyConnection(watcher, webSocketClient?.isConnected ?: false)
            // Called after the add so the set is no longer empty and the start conditions can
            // pass.
            startClientIfNeeded()
            return true
        } else {
            return false
        }
    }

    /**
     * Removes all stored asset data.
     */
    fun clear() {
        // Clear the saved asset data.
        dataModule.deleteAssetData()
        Logger.Assets.i("all asset data was successfully removed")
    }

    /**
     * Creates a string from an list of asset ids that can be passed to the API.
     *
     * @param assets an list of String that contains asset ids
     * @return a comma separated list of asset ids as string, or null if the list is null or empty
     */
    fun concatAssetIds(assets: List<String>?): String? {
        // For ["a", "b", "c"] this returns "a,b,c"; with no trailing comma. A null or empty list
        // gives null rather than an empty string.
        var list: String? = null
        if (!assets.isNullOrEmpty()) {
            list = ""
            for (i in 0 until assets.size) {
                list += assets[i]
                if (i < assets.size - 1) {
                    list += ","
                }
            }
        }
        return list
    }

    /**
     * Removes all [AssetWatcher]s.
     */
    override fun destroy() {
        // Only the watcher set is emptied; the client is left running until stop() is called.
        watchers.clear()
    }

    /**
     * Links the zones of the asset positions of a list of assets.
     *
     * @param assets an list of [Asset]s whose positions should get filled with their zones
     * @param zones a list of [Zone]s that can be located inside a asset position
     */
    fun fillAssets(assets: List<Asset>, zones: List<Zone>) {
        for (asset in assets) {
            if (asset.position != null) {
                // Every zone whose id matches is appended to the position's zones list, which is
                // not cleared first, so calling this twice on the same position lists each zone
                // twice.
                for (assetPositionZoneLink in asset.position!!.zoneLinks) {
                    for (zone in zones) {
                        if (zone.id == assetPositionZoneLink.childId) {
                            assetPositionZoneLink.child = zone
                            asset.position!!.zones.add(zone)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills a list of [ZoneAlarm]s with the given list of [Asset]s and [Zone]s.
     *
     * @param alarms a list of [ZoneAlarm]s that should get filled with the given assets and zones
     * @param assets a list of [Asset]s that can be located inside an [ZoneAlarm] object
     * @param zones a list of [Zone]s that can be located inside an [ZoneAlarm] object
     */
    fun fillZoneAlarms(alarms: List<ZoneAlarm>, assets: List<Asset>, zones: List<Zone>) {
        for (alarm in alarms) {
            for (asset in assets) {
                // The first asset with a matching id is linked; if none matches, the alarm's asset
                // is left as it was.
                if (alarm.assetId == asset.id) {
                    alarm.asset = asset
                    break
                }
            }
            for (zoneAlarmZoneLink in alarm.zoneLinks) {
                for (zone in zones) {
                    if (zone.id == zoneAlarmZoneLink.childId) {
                        zoneAlarmZoneLink.child = zone
                        alarm.zones.add(zone)
                    }
                }
            }
        }
    }

    /**
     * Fills a list of [ZoneAlert]s with the given list of [Asset]s and [Zone]s.
     *
     * @param alerts a list of [ZoneAlert]s that should get filled with the given assets and zones
     * @param assets a list of [Asset]s that can be located inside an [ZoneAlert] object
     * @param zones a list of [Zone]s that can be located inside an [ZoneAlert] object
     */
    fun fillZoneAlerts(alerts: List<ZoneAlert>, assets: List<Asset>, zones: List<Zone>) {
        for (alert in alerts) {
            for (asset in assets) {
                if (alert.assetId == asset.id) {
                    alert.asset = asset
                    // The alert's position gets the same asset so listeners can reach the asset
                    // from either object.
                    alert.position.asset = asset
                    break
                }
            }
            for (zoneAlertZoneLink in alert.zoneLinks) {
                for (zone in zones) {
                    if (zone.id == zoneAlertZoneLink.childId) {
                        zoneAlertZoneLink.child = zone
                        alert.zones.add(zone)
                    }
                }
            }
            for (assetPositionZoneLink in alert.position.zoneLinks) {
                for (zone in zones) {
                    if (zone.id == assetPositionZoneLink.childId) {
                        assetPositionZoneLink.child = zone
                        alert.position.zones.add(zone)
                    }
                }
            }
        }
    }

    /**
     * Returns a list of asset ids of a given list of [Asset]s.
     *
     * @param assets a list of Asset the ids should be read from
     * @return a list of String with the ids of the given [Asset]s
     */
    fun getAssetIds(assets: List<Asset>): List<String> {
        val list = mutableListOf<String>()
        for (asset in assets) {
            list.add(asset.id)
        }
        return list
    }

    /**
     * Event listener of new received zone alerts
     *
     * @param zoneAlert a loaded [AssetZoneAlertEntity] instance that was received
     */
    override fun onAlert(zoneAlert: AssetZoneAlertEntity) {
        // Save the received zone alert.
        dataModule.saveZoneAlert(zoneAlert, object : UseCase.UseCaseCallback<ZoneAlertUseCase.ResponseValue> {
            override fun onSuccess(response: ZoneAlertUseCase.ResponseValue) {
                Logger.Assets.i("successfully inserted zone alert for asset ${zoneAlert.assetId}")
                // Get the corresponding asset
                val asset = synchronized(this@AssetsModule) {
                    assets.find { it.id == zoneAlert.assetId }
                }
                // Alerts for assets not held in memory are stored but never delivered to watchers.
                if (asset != null) {
                    // Convert the zone alert from asset zone alert entity to
                    // zone alert.
                    val alert = zoneAlert.toZoneAlert()
                    // Links the alert against the module's in-memory assets and zones, which
                    // loadInitialData filled.
                    synchronized(this@AssetsModule) {
                        fillZoneAlerts(listOf(alert), assets, zones)
                    }

                    notifyWatchers(alert)
                }
            }

            override fun onError(error: DataError) {
                Logger.Assets.e(error.getMessage(applicationContext))
            }
        })
    }

    /**
     * The WebSocket was closed.
     */
    override fun onClosed(lifecycleEvent: LifecycleEvent) {
        // Every watcher's connection listener hears about the close, in registration order of the
        // copied set.
        notifyConnectionListeners(connected = false)
    }

    /**
     * A connection could not be established
     */
    override fun onError(lifecycleEvent: LifecycleEvent) {
        // Do nothing
    }

    /**
     * A connection to the WebSocket was successfully established.
     */
    override fun onOpened(lifecycleEvent: LifecycleEvent) {
        notifyConnectionListeners(connected = true)
    }

    /**
     * Event listener of position changes
     *
     * @param assetPosition a loaded [AssetPositionEntity] instance that was updated
     */
    override fun onPositionUpdate(assetPosition: AssetPositionEntity) {
        // Update the stored asset position
        dataModule.updatePosition(
            assetPosition.objectId,
            assetPosition,
            object : UseCase.UseCaseCallback<UpdateAssetPositionUseCase.Response> {
                override fun onSuccess(response: UpdateAssetPositionUseCase.Response) {
                    Logger.Assets.i(
                        "successfully updated position of asset ${assetPosition.objectId} " +
                            "to : ${assetPosition.latitude}, ${assetPosition.longitude}"
                    )

                    // Build asset position update and notify listeners
                    val asset = synchronized(this@AssetsModule) {
                        assets.find { it.id == assetPosition.objectId }
                    }
                    if (asset != null) {
                        // The position is replaced as a whole, so its zones are linked afresh
                        // below instead of adding to the old list.
                        asset.position = assetPosition.toAssetPosition(rootVenue.ownScopeId.toInt())
                        // The back reference is required: notifyWatchers skips positions whose
                        // asset is null.
                        asset.position!!.asset = asset
                        synchronized(this@AssetsModule) {
                            fillAssets(listOf(asset), zones)
                        }

                        notifyWatchers(asset.position!!)
                    }
                }

                override fun onError(error: DataError) {
                    Logger.Assets.e(error.getMessage(applicationContext))
                }
            }
        )
    }

    /**
     * Remove an [AssetWatcher].
     * @param watcher the [AssetWatcher] to be removed which defines a set of asset connection listeners
     * @return true if event listeners were removed which is only the case if the [AssetWatcher]
     * instances was added.
     */
    fun removeWatcher(watcher: AssetWatcher): Boolean = watchers.remove(watcher).also {
        // Runs even when the watcher was not registered; it stops nothing while other watchers
        // remain.
        stopClientIfIdle()
    }

    /**
     * Starts the WebSocket connection if needed.
     *
     * @throws NoRootVenueLoadedException if no [RootVenue] is set
     */
    fun start() {
        if (!this::rootVenue.isInitialized) {
            throw NoRootVenueLoadedException()
        }

        startClientIfNeeded()

        // Set even when startClientIfNeeded returned early, for example while no watcher is
        // registered yet.
        isStarted = true
    }

    /**
     * Stops the WebSocket client if it is running.
     */
    fun stop() {
        // Listeners are detached before stopping, so events the closing client raises no longer
        // reach this module, and watchers get no onDisconnected from an explicit stop.
        webSocketClient?.setAssetPositionListener(null)
        webSocketClient?.setZoneAlertListener(null)
        webSocketClient?.setLifeCycleListener(null)
        webSocketClient?.stop()
        webSocketClient = null
        isStarted = false
    }

    /**
     * Loads the initial zones, assets and zone alarms and keeps the zones
     * and assets of the [RootVenue] in memory afterwards.
     */
    private fun loadInitialData() {
        // Load and store zone, asset and alarm data
        val loadZonesRunnable = { failureCallback: () -> Unit, successCallback: () -> Unit ->
            dataModule.getAssetZones(
                true,
                rootVenue.id,
                object : UseCase.UseCaseCallback<AssetZoneUseCase.ResponseValue> {
                    override fun onSuccess(response: AssetZoneUseCase.ResponseValue) {
                        successCallback()
                    }

                    override fun onError(error: DataError) {
                        failureCallback()
                    }
                }
            )
            Unit
        }
        val loadAssetsRunnable = { failureCallback: () -> Unit, successCallback: () -> Unit ->
            dataModule.getAssets(
                true,
                userToken,
                rootVenue.id,
                listOf(),
                object : UseCase.UseCaseCallback<AssetsUseCase.ResponseValue> {
                    override fun onSuccess(response: AssetsUseCase.ResponseValue) {
                        successCallback()
                    }

                    override fun onError(error: DataError) {
                        failureCallback()
                    }
                }
            )
            Unit
        }
        val loadAlarmsRunnable = { failureCallback: () -> Unit, successCallback: () -> Unit ->
            dataModule.getZoneAlarms(
                true,
                userToken,
                rootVenue.id,
                listOf(),
                object : UseCase.UseCaseCallback<AssetZoneAlarmUseCase.ResponseValue> {
                    override fun onSuccess(response: AssetZoneAlarmUseCase.ResponseValue) {
                        successCallback()
                    }

                    override fun onError(error: DataError) {
                        failureCallback()
                    }
                }
            )
            Unit
        }

        // On failure only a warning is logged; zones and assets keep whatever they held before.
        listOf(
            loadZonesRunnable,
            loadAssetsRunnable,
            loadAlarmsRunnable
        ).parallel(
            {
                Logger.Assets.w("asset module could not load initial data")
            },
            {
                // Runs only when all three loads succeed. The fetched data is read back from the
                // local store for the current root venue and replaces the in-memory lists.
                synchronized(this@AssetsModule) {
                    zones.clear()
                    assets.clear()
                    val zoneEntities = dataModule.getAssetZones(
                        rootVenue.id
                    )
                    zones.addAll(zoneEntities.toZones())
                    val assetEntities = dataModule.getAssets(
                        rootVenue.id
                    )
                    assets.addAll(assetEntities.toAssets())
                }
            }
        )
    }

    /**
     * Returns an instance of a WebSocketClient implementation for the configured server.
     *
     * @param userToken the user token to access asset information
     * @return an Asset WebSocketClient instance
     */
    private fun createWebSocketClient(userToken: String): AssetsWebSocketClient {
        // Adapt "https://" to "wss://" and "http://" to "ws://"
        val wsUrl = dataModule.config.serverUrl
            .replace("https://".toRegex(), "wss://")
            .replace("http://".toRegex(), "ws://")

        return AssetsWebSocketClient(
            wsUrl,
            userToken,
            timeoutMillis,
            ServiceProvider.createHttpClientBuilder(dataModule.config).build()
        ).also {
            // These links route socket events back to this module; stop() removes them again.
            it.setAssetPositionListener(this)
            it.setZoneAlertListener(this)
            it.setLifeCycleListener(this)
        }
    }

    /**
     * Notify all registered [AssetPositionUpdateListener] of [AssetWatcher]s
     * @param assetPosition the [AssetPosition] that was changed
     */
    private fun notifyWatchers(assetPosition: AssetPosition) {
        val asset = assetPosition.asset
        if (asset != null) {
            // Iterates over a copy so a listener may add or remove watchers during the callback.
            watchers.toList().forEach {
                // An empty assetIds set means the watcher receives updates for every asset.
                if (
                    it.assetIds.isEmpty() ||
                    it.assetIds.contains(asset.id)
                ) {
                    it.assetPositionUpdateListener?.onPositionUpdate(assetPosition)
                }
            }
        }
    }

    /**
     * Notify all registered [AssetAlertListener] of [AssetWatcher]s
     * @param zoneAlert the [ZoneAlert] that was triggered
     */
    private fun notifyWatchers(zoneAlert: ZoneAlert) {
        val asset = zoneAlert.asset
        if (asset != null) {
            watchers.toList().forEach {
                if (
                    (
                        it.assetIds.isEmpty() ||
                            it.assetIds.contains(asset.id)
                        ) && it.assetAlertListener != null
                ) {
                    it.assetAlertListener?.onAlert(zoneAlert)
                }
            }
        }
    }

    /**
     * Notifies all registered [AssetConnectionListener] that the WebSocket
     * connection was established or closed.
     *
     * @param connected indicates if the WebSocket connection was established
     * or if the WebSocket connection was closed.
     */
    private fun notifyConnectionListeners(connected: Boolean) {
        watchers.toList().forEach {
            notifyConnection(it, connected)
        }
    }

    private fun notifyConnection(assetWatcher: AssetWatcher, connected: Boolean) {
        assetWatcher.connectionListener?.run {
            if (connected) {
                onConnected()
            } else {
                onDisconnected()
            }
        }
    }
}
