/*
 * Turns each beacon scan callback into a position estimate and passes it to registered listeners
 * and to an analytics event. start registers scanUpdateListener with ScanModule, optionally starts
 * the walking and altitude sensors, and registers a cloned positioning config with
 * ConfigurationManager; stop undoes each of these. Each scan runs updatePosition, which builds
 * PositionParameters from the scan-entry faker's snapshot or from the live clock and sensors,
 * adjusts the config, and runs PositionCalculator. A position set through setFakePosition
 * overrides the calculated one for listeners and getLatestPosition. State changes happen while
 * holding the module's own monitor.
 */
package com.brinovo.android.backspin.position

import analytics.AnalyticsModule
import positioning.PositioningConfigAdjuster
import positioning.PositionCalculator
import positioning.PositionParameters
import com.brinovo.android.backspin.common.BaseModule
import com.brinovo.android.backspin.common.config.ConfigurationManager
import com.brinovo.android.backspin.common.config.PositioningConfig
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.navigation.Level
import com.brinovo.android.backspin.common.model.navigation.Region
import com.brinovo.android.backspin.common.model.position.IndoorLocation
import com.brinovo.android.backspin.position.listener.PositionUpdateListener
import com.brinovo.android.backspin.position.model.Position
import com.brinovo.android.backspin.position.model.PositionZoneFiltering
import com.brinovo.android.backspin.position.model.toIndoorLocation
import com.brinovo.android.backspin.scan.ScanModule
import com.brinovo.android.backspin.scan.listener.ScanUpdateListener
import com.brinovo.android.backspin.scan.model.BeaconScanResult
import com.brinovo.android.backspin.sensor.SensorModule
import privedex.AltitudeSensorReader
import privedex.WalkingObserver

class PositionModule(

        // Dependencies

        private val configurationManager: ConfigurationManager,
        private val scanModule: ScanModule,
        private val sensorModule: SensorModule,
        private val analyticsModule: AnalyticsModule,
        private val snapToPathFunction: (IndoorLocation) -> IndoorLocation

): BaseModule() {

    // region: private members

    private var fakePosition: Position? = null

    /**
     * Clone registered with ConfigurationManager in start; stop removes it with !!, which holds
     * because it is non-null exactly while isStarted is true.
     */
    private var activeConfig: PositioningConfig? = null

    /**
     * Last non-null calculator result; stop does not clear it, so a restart still feeds it back as
     * latestPosition.
     */
    private var lastPosition: Position? = null

    /**
     * Levels, regions and zoneFiltering come from start, go into every PositionParameters, and are
     * reset by stop.
     */
    private var levels: List<Level> = emptyList()

    private var regions: List<Region> = emptyList()

    private var zoneFiltering: PositionZoneFiltering? = null

    var isStarted: Boolean = false
        private set

    /**
     * The reset callback reads altitudeTracker only when invoked, so the fact that altitudeTracker
     * is declared after this property does not matter.
     */
    private val positionCalculator = PositionCalculator({
        altitudeTracker.resetGround()
    }, snapToPathFunction)

    /**
     * Started in start only when adaptive positioning is enabled, but stop always calls stop on it
     * and on altitudeTracker.
     */
    private val motionSensor = WalkingObserver(sensorModule)

    private val altitudeTracker = AltitudeSensorReader(sensorModule)

    /**
     * Adjusts the active positioning config from walking state on each scan, when adaptive
     * positioning is enabled.
     */
    private val adaptivePositioning = PositioningConfigAdjuster()

    private val listeners = ArrayList<PositionUpdateListener>()

    /**
     * Kept as a single instance so that stop can remove exactly the object that start registered.
     */
    private val scanUpdateListener = ScanUpdateListener { scanResults ->
        updatePosition(scanResults)
    }

    // endregion

    init {
        Logger.Position.i("position module initialized")
    }

    // region: Private methods

    private fun buildFakeInput(scanResults: List<BeaconScanResult>): PositionParameters {
        // Timestamp falls back to 0 and isMoving to false without a faker snapshot.
        return PositionParameters(
                levels = this.levels,
                regions = this.regions,
                positioningConfig = this.configurationManager.position,
                timestamp = this.scanModule.scanEntryFaker?.currentSnapshot?.timestamp?.toLong() ?: 0,
                scanResults = scanResults,
                latestPosition = this.getLatestPosition(),
                positionZoneFiltering = zoneFiltering,
                isWalking = this.scanModule.scanEntryFaker?.currentSnapshot?.isMoving ?: false,
                walkingCounter = this.motionSensor.getStateStreak(),
                relativeAltitude = this.scanModule.scanEntryFaker?.currentSnapshot?.relativeAltitude
        )
    }

    /**
     * Live input uses the wall clock and sensor readings; relativeAltitude stays null while the
     * tracker has no altitude.
     */
    private fun buildCurrentInput(scanResults: List<BeaconScanResult>): PositionParameters {
        return PositionParameters(
                levels = this.levels,
                regions = this.regions,
                positioningConfig = this.configurationManager.position,
                timestamp = System.currentTimeMillis(),
                scanResults = scanResults,
                latestPosition = this.getLatestPosition(),
                positionZoneFiltering = zoneFiltering,
                isWalking = this.motionSensor.isWalking(),
                walkingCounter = this.motionSensor.getStateStreak(),
                relativeAltitude = this.altitudeTracker.currentAltitude()?.toDouble()
        )
    }

    /**
     * Runs for every scan batch delivered by ScanModule, holding the module lock for the whole
     * calculation and notification.
     */
    private fun updatePosition(scanResults: List<BeaconScanResult>) {
        synchronized(this) {
            // The streak is updated before the input is built, so walkingCounter already includes
            // this scan.
            this.motionSensor.updateStreak()
            Logger.DebugVisualizer.post("altimeter_altitude_relative", "${ "%.2f".format(this.altitudeTracker.currentAltitude()?.toDouble()) }")

            // When ScanModule is faking entries, the timestamp, walking flag and altitude come
            // from the faker snapshot, but walkingCounter still comes from the real motion sensor.
            val input = if(this.scanModule.isFakingEntries) buildFakeInput(scanResults) else buildCurrentInput(scanResults)

            // The config adjustment runs before calculate, within the same scan.
            if (input.positioningConfig.adaptivePositioningEnabled.value) {
                this.adaptivePositioning.update(input.positioningConfig, input.isWalking, input.walkingCounter)
            }

            val newPosition = this.positionCalculator.calculate(input)
            // A null result keeps the previous position, which the next input reads as
            // latestPosition.
            if (newPosition != null) {
                this.lastPosition = newPosition
            }

            (this.fakePosition ?: newPosition)?.let {
                // A set fake position is reported instead of the calculated one, while
                // lastPosition keeps tracking the calculation; if both are null, no event or
                // callback fires.
                this.reportLocation(it)

                // Callbacks run under the lock on the scan thread; a callback that adds or removes
                // listeners on this thread would modify the list while it is being iterated.
                for (listener in listeners) {
                    listener.onPositionUpdate(it)
                }
            }
        }
    }

    // endregion

    fun getLatestPosition(): Position? {
        // A fake position hides the calculated one until it is cleared with setFakePosition(null).
        return this.fakePosition ?: this.lastPosition
    }

    /**
     * ArrayList.add always returns true, so the same listener can be added twice and is then
     * notified twice.
     */
    fun addListener(listener: PositionUpdateListener): Boolean {
        synchronized(this@PositionModule) {
            return this.listeners.add(listener)
        }
    }

    /**
     * Stops the module first if it is running, then drops every listener.
     */
    override fun destroy() {
        synchronized(this) {
            if (this.isStarted) {
                this.stop()
            }

            this.listeners.clear()
        }
    }

    /**
     * Removes only the first occurrence of a listener that was added more than once.
     */
    fun removeListener(listener: PositionUpdateListener): Boolean {
        synchronized(this) {
            return this.listeners.remove(listener)
        }
    }

    /**
     * Publishes right away; passing null clears the override and republishes lastPosition, if
     * there is one.
     */
    fun setFakePosition(position: Position?) {
        synchronized(this) {
            this.fakePosition = position

            getLatestPosition()?.let {
                this.reportLocation(it)

                for (listener in listeners) {
                    listener.onPositionUpdate(it)
                }
            }
        }
    }

    fun getFakePosition(): Position? {
        return this.fakePosition
    }

    // region: Start and Stop

    fun start(levels: List<Level>, regions: List<Region>, positionZoneFiltering: PositionZoneFiltering?) {
        synchronized(this) {
            // Repeated calls while started are ignored, including any new levels, regions or zone
            // filtering they pass.
            if (!this.isStarted) {
                this.levels = levels
                this.regions = regions
                this.zoneFiltering = positionZoneFiltering
                if (this.configurationManager.position.adaptivePositioningEnabled.value) {
                    this.motionSensor.start()
                }
                if (this.configurationManager.position.scoreBasedSelmeTiaEnabled.value) {
                    this.altitudeTracker.start()
                }
                // Registers a clone, so the later adjustments apply to the module's own config
                // instance.
                this.activeConfig = this.configurationManager.position.clone().also {
                    this.configurationManager.add(it)
                }
                this.isStarted = true
                // The scan listener is added last, so no scan arrives before levels, config and
                // sensors are set up.
                this.scanModule.addListener(this.scanUpdateListener)
                Logger.Position.i("position module started")
            }
        }
    }

    fun stop() {
        synchronized(this) {
            if (this.isStarted) {
                // The scan listener is removed first, so no update runs against the state cleared
                // below.
                this.scanModule.removeListener(this.scanUpdateListener)
                this.motionSensor.stop()
                this.altitudeTracker.stop()
                this.configurationManager.remove(this.activeConfig!!)
                this.activeConfig = null
                this.levels = emptyList()
                this.regions = emptyList()
                this.zoneFiltering = null
                this.isStarted = false
                Logger.Position.i("position module stopped")
            } else {
                // Calling stop when already stopped changes nothing and only logs a warning.
                Logger.Position.w("position already stopped")
            }
        }
    }

    // endregion

    // region: Analytics

    private fun reportLocation(position: Position) {
        // One analytics event is queued for every position delivered to listeners.
        analyticsModule.createEvent("location_updated")
            .setIndoorLocation(position.toIndoorLocation())
            .enqueue()
    }

    // endregion
}
