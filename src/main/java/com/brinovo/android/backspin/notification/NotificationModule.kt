/*
 * Turns beacon proximity events and zone events into notifications, based on the configs passed to
 * start. start registers the configs' distinct beacons with a proximity watcher and their polygon
 * locations as zones with a zone watcher. Each event is matched back to its configs and routed
 * through handleTrigger or the dwell logic to fireNotification, which informs listeners, updates
 * and saves the notification, and sends an analytics event. Notification state and dwell history
 * are stored as JSON in one SharedPreferences file per config and connection, so they survive
 * restarts.
 */
package com.brinovo.android.backspin.notification

import android.content.Context
import android.content.SharedPreferences
import analytics.AnalyticsModule
import com.brinovo.android.backspin.common.BaseModule
import com.brinovo.android.backspin.common.config.ConfigurationManager
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.Beacon
import com.brinovo.android.backspin.common.model.notification.Notification
import com.brinovo.android.backspin.common.model.notification.NotificationConfig
import com.brinovo.android.backspin.common.model.notification.NotificationDwellHistoryEntry
import com.brinovo.android.backspin.common.model.notification.NotificationLocation
import com.brinovo.android.backspin.common.model.position.LatLng
import com.brinovo.android.backspin.common.utils.DateUtil
import com.brinovo.android.backspin.common.utils.GsonUtil
import com.brinovo.android.backspin.notification.listener.NotificationListener
import com.brinovo.android.backspin.notification.listener.NotificationTrigger
import com.brinovo.android.backspin.position.PositionModule
import com.brinovo.android.backspin.position.model.toIndoorLocation
import com.brinovo.android.backspin.proximity.ProximityModule
import com.brinovo.android.backspin.proximity.model.ProximityEvent
import com.brinovo.android.backspin.proximity.watcher.ProximityWatcher
import com.brinovo.android.backspin.zone.ZoneModule
import com.brinovo.android.backspin.zone.model.Zone
import com.brinovo.android.backspin.zone.model.ZoneEvent
import com.brinovo.android.backspin.zone.watcher.ZoneWatcher
import com.google.gson.reflect.TypeToken
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit

class NotificationModule(
        val applicationContext: Context,
        val configurationManager: ConfigurationManager,
        val proximityModule: ProximityModule,
        val zoneModule: ZoneModule,
        val positionModule: PositionModule,
        val analyticsModule: AnalyticsModule
) : BaseModule() {

    /**
     * True between a start and the next stop; both check it, so repeated calls only log a warning.
     */
    var isStarted = false
        private set

    /**
     * Every registered listener is called for each fired notification, in list order; destroy
     * empties the list.
     */
    val listeners = mutableListOf<NotificationListener>()

    private val proximityWatcher = ProximityWatcher(proximityModule)
    private val zoneWatcher = ZoneWatcher(zoneModule)

    /**
     * Stops the watchers first if running, then drops all listeners, so a destroyed module reports
     * nothing further.
     */
    override fun destroy() = synchronized(this) {
        if (isStarted) {
            stop()
        }

        listeners.clear()
    }

    /**
     * Beacon and zone watching are set up from the same config list; isStarted becomes true even
     * when neither has anything to watch.
     */
    fun start(notificationConfigs: List<NotificationConfig>): Unit = synchronized(this) {
        if (isStarted) {
            Logger.Notification.w("notifications already started")
            return
        }

        startBeaconWatching(notificationConfigs)
        startZoneWatching(notificationConfigs)

        Logger.Notification.i("start notification")
        isStarted = true
    }

    /**
     * Stops both watchers, including one that startBeaconWatching or startZoneWatching skipped
     * because it had nothing to watch.
     */
    fun stop(): Unit = synchronized(this) {
        if (!isStarted) {
            Logger.Notification.w("notification module already stopped")
            return
        }

        proximityWatcher.stop()
        zoneWatcher.stop()

        isStarted = false
        Logger.Notification.i("notification module stopped")
    }

    private fun startBeaconWatching(notificationConfigs: List<NotificationConfig>) {
        val beacons = collectBeacons(notificationConfigs)
        // With no beacons the proximity watcher is left untouched and no listener is installed.
        if (beacons.isEmpty()) return

        // clear runs before adding, so beacons from an earlier start are not kept.
        proximityWatcher.clear()
                .addBeacons(beacons)
                .setListener { proximityEvent ->
                    synchronized(this) {
                        Logger.Proximity.d(proximityEvent.toString())

                        matchingConfigs(notificationConfigs, proximityEvent).forEach { config ->
                            handleTrigger(config, NotificationTrigger(proximityEvent))
                        }
                    }
                }
                .start()
    }

    /**
     * Watches every non-empty location polygon as a zone; enter and exit triggers fire directly,
     * while dwell triggers record INSIDE and OUTSIDE samples and fire only once canFireAfterDwell
     * passes.
     */
    private fun startZoneWatching(notificationConfigs: List<NotificationConfig>) {
        val zoneMap = buildZoneMap(notificationConfigs)
        if (zoneMap.isEmpty()) return

        zoneWatcher.clear()
                .addZones(zoneMap.keys.toList())
                .setListener {
                    synchronized(this) {
                        // Each zone event maps back to the location that produced the zone in
                        // buildZoneMap, and through it to its config.
                        val notificationLocation = zoneMap[it.zone]!!
                        val notificationConfig = notificationLocation.parent

                        Logger.Notification.v("onZoneEvent: $it")

                        // Only the first matching branch runs: an ENTER event for an enter-type
                        // config never reaches the dwell branch, but INSIDE and OUTSIDE events
                        // always can.
                        if (notificationConfig.isTriggerTypeEnter && it.type == ZoneEvent.Type.ENTER) {
                            handleTrigger(notificationConfig, NotificationTrigger(it))
                        } else if (notificationConfig.isTriggerTypeExit && it.type == ZoneEvent.Type.EXIT) {
                            handleTrigger(notificationConfig, NotificationTrigger(it))
                        } else if (notificationConfig.isTriggerTypeDwell) {
                            if (it.type == ZoneEvent.Type.INSIDE || it.type == ZoneEvent.Type.OUTSIDE) {
                                // Every INSIDE or OUTSIDE event is stored as a dwell sample, even
                                // when nothing fires.
                                val notification = getOrCreateNotification(notificationConfig)
                                saveDwellEntry(notification, it.type == ZoneEvent.Type.INSIDE)

                                // After a dwell fire the history is wiped, so the next dwell has
                                // to be built up again from fresh samples.
                                if (it.type == ZoneEvent.Type.INSIDE && notification.canBeFired() && canFireAfterDwell(notification)) {
                                    clearDwellHistory(notification)
                                    fireNotification(notification, NotificationTrigger(it))
                                }
                            }
                        }
                    }
                }
                .start()
    }

    /**
     * Prepends a timestamped sample, keeping the stored history newest first, which
     * canFireAfterDwell depends on.
     */
    private fun saveDwellEntry(notification: Notification, inside: Boolean) {
        val preferences = preferences(notification.notificationConfig.id)
        val dwellHistory = loadDwellHistory(notification)

        val dwellHistoryEntry = NotificationDwellHistoryEntry(notification, System.currentTimeMillis(), inside)
        dwellHistory.add(0, dwellHistoryEntry)

        val json = GsonUtil.gson.toJson(dwellHistory)
        // commit writes synchronously, so the next loadDwellHistory sees the new entry.
        preferences.edit().putString(PREF_DWELL_HISTORY, json).commit()

        Logger.Notification.v("saveEntry: $dwellHistoryEntry")
    }

    // walks the history (newest first) up to the first inside entry older than the dwell time
    // and checks whether the device was mostly inside during that span
    private fun canFireAfterDwell(notification: Notification): Boolean {
        // Blocks a dwell fire while less than one dwell time has passed since the last
        // notification; a timestamp of 0 skips this check.
        val lastNotificationTimestamp = notification.lastNotificationTimestamp
        if (lastNotificationTimestamp != 0L &&
                System.currentTimeMillis() - lastNotificationTimestamp < notification.notificationConfig.dwellTimeInMillis) {
            return false
        }

        val dwellHistory = loadDwellHistory(notification)
        val currentEntries = LinkedList<NotificationDwellHistoryEntry>()
        // Samples must reach back to this moment: with a 60000 ms dwell at now = 100000, an INSIDE
        // sample at 40000 or earlier ends the walk.
        val fireTimestamp = System.currentTimeMillis() - notification.notificationConfig.dwellTimeInMillis

        for (index in 0 until dwellHistory.size) {
            currentEntries.add(dwellHistory[index])

            // Example: with a 60 s dwell and a history of inside at now-10 s, outside at now-30 s
            // and inside at now-70 s, the third entry ends the walk with 2 of 3 inside, 0.67, so
            // nothing fires.
            if (dwellHistory[index].isInside && dwellHistory[index].timestamp <= fireTimestamp) {
                return isMostlyInside(currentEntries)
            }
        }

        // No INSIDE sample is old enough yet, which includes an empty history.
        return false
    }

    private fun isMostlyInside(entries: List<NotificationDwellHistoryEntry>): Boolean {
        var insides = 0.0
        entries.forEach {
            if (it.isInside) insides = insides.inc()
        }

        Logger.Notification.d("insides: $insides/${entries.size}")
        // The threshold is 75 percent inside, so 3 of 4 passes and 2 of 3 does not. The list is
        // never empty here, because canFireAfterDwell adds the final entry before calling.
        return insides / entries.size >= 0.75
    }

    /**
     * Locations with an empty polygon are skipped; as with any HashMap, a later location whose
     * zone equals an earlier one replaces it.
     */
    private fun buildZoneMap(notificationConfigs: List<NotificationConfig>): Map<Zone, NotificationLocation> {
        val zoneMap = HashMap<Zone, NotificationLocation>()

        notificationConfigs.forEach { notificationConfig ->
            notificationConfig.locations.forEach { notificationLocation ->
                if (!notificationLocation.polygon.isEmpty()) {
                    zoneMap[notificationLocation.toZone()] = notificationLocation
                }
            }
        }

        return zoneMap
    }

    /**
     * Each config gets its own preferences file per connection identifier; config 12 with
     * identifier "abc" uses the file "12abc".
     */
    private fun preferences(notificationConfigId: Int): SharedPreferences {
        val userId = configurationManager.dataConfig.connectionIdentifier
        return applicationContext.getSharedPreferences("$notificationConfigId$userId", Context.MODE_PRIVATE)
    }

    /**
     * A config matches only if it is a beacon notification, accepts the event's distance band and
     * trigger type, and lists the event's beacon. One event can match several configs.
     */
    private fun matchingConfigs(notificationConfigs: List<NotificationConfig>, proximityEvent: ProximityEvent): List<NotificationConfig> {
        val matchingConfigs = LinkedList<NotificationConfig>()
        notificationConfigs.forEach { config ->
            if (config.isBeaconNotification && config.matchesDistance(proximityEvent) &&
                    config.matchesTriggerType(proximityEvent) && config.beacons.contains(proximityEvent.beacon)) {
                matchingConfigs.add(config)
            }
        }

        return matchingConfigs
    }

    /**
     * Removes duplicates by equality while keeping first-seen order; contains on a LinkedList
     * makes this quadratic in the number of beacons.
     */
    private fun collectBeacons(notificationConfigs: List<NotificationConfig>): List<Beacon> {
        val beacons = LinkedList<Beacon>()
        notificationConfigs.forEach { notificationConfig ->
            notificationConfig.beacons.forEach { beacon ->
                if (!beacons.contains(beacon)) beacons.add(beacon)
            }
        }

        return beacons
    }

    /**
     * True when the config enables the distance band the event reports; a config with several
     * flags set matches any of them.
     */
    private fun NotificationConfig.matchesDistance(proximityEvent: ProximityEvent) = (isImmediate && proximityEvent.distance == ProximityEvent.Distance.IMMEDIATE) ||
            (isNear && proximityEvent.distance == ProximityEvent.Distance.NEAR) ||
            (isFar && proximityEvent.distance == ProximityEvent.Distance.FAR)

    /**
     * Only ENTER and EXIT proximity events can match; any other type gives false.
     */
    private fun NotificationConfig.matchesTriggerType(proximityEvent: ProximityEvent) = (isTriggerTypeEnter && proximityEvent.type == ProximityEvent.Type.ENTER) ||
            (isTriggerTypeExit && proximityEvent.type == ProximityEvent.Type.EXIT)

    /**
     * Used for enter, exit and proximity triggers; the stored notification's canBeFired decides,
     * so repeats depend on its saved state.
     */
    private fun handleTrigger(notificationConfig: NotificationConfig, notificationTrigger: NotificationTrigger) {
        val notification = getOrCreateNotification(notificationConfig)

        if (notification.canBeFired()) {
            fireNotification(notification, notificationTrigger)
        }
    }

    /**
     * Listeners see the notification before fire updates it and before it is saved and tracked.
     */
    private fun fireNotification(notification: Notification, notificationTrigger: NotificationTrigger) {
        listeners.forEach { it.onNotification(notification, notificationTrigger) }
        notification.fire()
        saveNotification(notification)

        trackNotification(notification, notificationTrigger)
    }

    private fun saveNotification(notification: Notification) {
        val json = GsonUtil.gson.toJson(notification)
        preferences(notification.notificationConfig.id).edit().putString(PREF_NOTIFICATION, json).commit()
    }

    /**
     * A newly created notification is saved at once, so its state is on disk before any firing.
     */
    private fun getOrCreateNotification(notificationConfig: NotificationConfig): Notification {
        var notification = loadNotification(notificationConfig)
        if (notification == null) {
            notification = Notification(notificationConfig)
            saveNotification(notification)
        }

        return notification
    }

    /**
     * Returns null when nothing is stored. After parsing, the config passed in replaces whatever
     * notificationConfig came from the JSON, so the current settings apply.
     */
    private fun loadNotification(notificationConfig: NotificationConfig): Notification? {
        val json = preferences(notificationConfig.id).getString(PREF_NOTIFICATION, null) ?: return null
        val notification = GsonUtil.gson.fromJson(json, Notification::class.java)
        notification.notificationConfig = notificationConfig

        return notification
    }

    private fun clearDwellHistory(notification: Notification) {
        preferences(notification.notificationConfig.id).edit().remove(PREF_DWELL_HISTORY).commit()
    }

    private fun loadDwellHistory(notification: Notification): MutableList<NotificationDwellHistoryEntry> {
        // A missing key yields "[]", which parses to an empty mutable list.
        val json = preferences(notification.notificationConfig.id).getString(PREF_DWELL_HISTORY, "[]")!!
        val type = object : TypeToken<List<NotificationDwellHistoryEntry>>() {}.type

        val dwellHistory = GsonUtil.gson.fromJson<MutableList<NotificationDwellHistoryEntry>>(json, type)
        // After parsing, each entry's parent is set to the given notification.
        dwellHistory.forEach { it.parent = notification }

        return dwellHistory
    }

    /**
     * Sends a notification_triggered analytics event with the config id, plus location and beacon
     * details where available.
     */
    private fun trackNotification(notification: Notification, notificationTrigger: NotificationTrigger) {
        val event = analyticsModule.createEvent("notification_triggered")
                .addPayload("notificationId", notification.notificationConfig.id)

        val indoorLocation = positionModule.getLatestPosition()
        // The location is attached only when positioning is running and the latest fix is under
        // five minutes old; a 4-minute-old fix is included, a 6-minute-old one is not.
        if (positionModule.isStarted && indoorLocation != null && DateUtil.getTimeSpanBetweenTimestampAndNow(indoorLocation.timestamp) < TimeUnit.MINUTES.toMillis(5)) {
            event.setIndoorLocation(indoorLocation.toIndoorLocation())
        }

        // Beacon identifiers are added only for beacon configs fired by a proximity event, never
        // for zone triggers.
        if (notification.notificationConfig.isBeaconNotification && notificationTrigger.proximityEvent != null) {
            val beacon = notificationTrigger.proximityEvent!!.beacon

            event.addPayload("beaconId", beacon.id)
            event.addPayload("uuid", beacon.uuid)
            event.addPayload("major", beacon.major)
            event.addPayload("minor", beacon.minor)
        }

        event.enqueue()
    }

    /**
     * Copies the polygon point by point into LatLng values and pairs it with the location's level
     * number.
     */
    private fun NotificationLocation.toZone(): Zone {
        val polygon = LinkedList<LatLng>().apply {
            this@toZone.polygon.forEach { this.add(LatLng(it.latitude, it.longitude)) }
        }

        return Zone(polygon, levelNumber)
    }

    /**
     * Keys used within each per-config preferences file.
     */
    companion object {
        private const val PREF_NOTIFICATION = "notification"
        private const val PREF_DWELL_HISTORY = "dwellTimeHistory"
    }
}
