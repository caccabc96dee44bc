/*
 * Builds every SDK module for one application context and DataConfig, and tears them down in
 * finish. The init block creates them in dependency order around one shared ConfigurationManager:
 * data and analytics first, then scanning and sensors, then positioning on top of those, and
 * finally proximity, zones and notifications on top of positioning. Later modules take earlier
 * ones as constructor arguments, so reordering these assignments breaks construction.
 */
package com.brinovo.android.backspin.api

import android.content.Context

import analytics.AnalyticsModule

import com.brinovo.android.backspin.assets.AssetsModule
import com.brinovo.android.backspin.common.config.ConfigurationManager
import com.brinovo.android.backspin.common.config.DataConfig
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.utils.GsonUtil
import com.brinovo.android.backspin.data.DataModule
import com.brinovo.android.backspin.data.source.local.BckspnDatabase
import com.brinovo.android.backspin.notification.NotificationModule
import com.brinovo.android.backspin.position.PositionModule
import com.brinovo.android.backspin.proximity.ProximityModule
import com.brinovo.android.backspin.scan.ScanModule
import com.brinovo.android.backspin.sensor.SensorModule
import com.brinovo.android.backspin.subscriptions.GsonParser
import com.brinovo.android.backspin.subscriptions.Stomp
import com.brinovo.android.backspin.subscriptions.Subscriptions
import com.brinovo.android.backspin.zone.ZoneModule
import com.google.gson.Gson

import c.AltBeaconScanner

import navigation.NavigationGraphManager

import di.ServiceProvider

/**
 * BackspinModules initializes the SDK modules in the context of the application
 */
class BackspinModules(context: Context, dataConfig: DataConfig) {

    var dataModule: DataModule
    var analyticsModule: AnalyticsModule
    var scanModule: ScanModule
    var sensorModule: SensorModule
    var positionModule: PositionModule
    var proximityModule: ProximityModule
    var zoneModule: ZoneModule
    var navigationModule: NavigationGraphManager
    var notificationModule: NotificationModule
    var assetsModule: AssetsModule
    var subscriptions: Subscriptions
    
    var applicationContext: Context

    var configurationManager: ConfigurationManager

    init {
        // Most modules get the application context, which lives as long as the process, unlike an
        // activity context; initData is still passed the context as given.
        applicationContext = context.applicationContext

        configurationManager = ConfigurationManager(dataConfig)

        dataModule = initData(context, dataConfig, GsonUtil.gson)

        analyticsModule = AnalyticsModule(applicationContext, configurationManager)
        // The position config goes in as a lambda, so ScanModule reads
        // configurationManager.position on each call and sees later preset changes or stacked
        // overrides. The global config is handed over once.
        scanModule = ScanModule(
            applicationContext,
            dataConfig,
            configurationManager.global, { configurationManager.position },
            AltBeaconScanner(applicationContext)
        )

        sensorModule = SensorModule(applicationContext, configurationManager.global)

        // The snap callback reads navigationModule only when invoked. That field is assigned a few
        // lines below, so PositionModule must not call the callback while it is being constructed.
        positionModule = PositionModule(configurationManager, scanModule, sensorModule, analyticsModule, { navigationModule.snapLocation(it) })

        proximityModule = ProximityModule(scanModule)
        zoneModule = ZoneModule(positionModule)
        navigationModule = NavigationGraphManager(configurationManager)
        notificationModule = NotificationModule(
            applicationContext,
            configurationManager,
            proximityModule,
            zoneModule,
            positionModule,
            analyticsModule
        )
        assetsModule = AssetsModule(applicationContext, dataModule)

        subscriptions = initSubscriptions(dataConfig)



        // logging initialisation
        Logger.init()
        Logger.i("backspin-sdk initialized")
    }

    /**
     * The database and the private preferences file are both named from connectionIdentifier, so
     * each combination of server, language and key keeps separate local data.
     */
    private fun initData(context: Context, config: DataConfig, gson: Gson): DataModule {
        val client = ServiceProvider.createHttpClientBuilder(config)
        val localDB = BckspnDatabase.create(context, config.connectionIdentifier)
        val prefs = context.getSharedPreferences(config.connectionIdentifier + "1009", Context.MODE_PRIVATE)
        return DataModule.Builder(context, config, client, gson, localDB, prefs).build()
    }

    /**
     * Builds its own HTTP client, separate from the builder given to DataModule, and opens Stomp
     * on the ws or wss URL derived from serverUrl.
     */
    private fun initSubscriptions(config: DataConfig): Subscriptions {
        val gsonParser = GsonParser()
        val client = ServiceProvider.createHttpClientBuilder(config).build()

        return Subscriptions(gsonParser, Stomp(config.webSocketUrl, client, config.userToken))
    }

    /**
     * Sensor and scan are destroyed first, then the modules built on them; analytics, navigation,
     * data and subscriptions get no call here.
     */
    fun finish() {
        sensorModule.destroy()
        scanModule.destroy()
        positionModule.destroy()
        notificationModule.destroy()
        assetsModule.destroy()
        proximityModule.destroy()
        zoneModule.destroy()
    }

}
