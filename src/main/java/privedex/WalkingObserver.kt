package privedex

import com.brinovo.android.backspin.sensor.SensorModule
import com.brinovo.android.backspin.sensor.abstracts.SensorObserver
import com.brinovo.android.backspin.sensor.implementations.WalkingSensorAccelerationPeak

/**
 * This observer provides access to a value whether the user is currently walking indicated by
 * [WalkingSensorAccelerationPeak].
 * It is responsible for registering the observer at [SensorModule] and
 * handling the sensor related callbacks.
 *
 * Remember to call [stop] in order to unregister the observer from [SensorModule].
 */
class WalkingObserver(private val sensorModule: SensorModule) : SensorObserver<WalkingSensorAccelerationPeak> {

    private var walking: Boolean = false
    private var lastWalking: Boolean = false
    private var stateStreak: Int = 0

    /**
     * Access to current walking state.
     * Only returns true, if the user is currently seen as walking.
     * @return current walking state.
     */
    fun isWalking() = walking

    /**
     * Access to count how often in a row the [walking] state remained the same. Is increased by [updateStreak].
     * @return number of consecutive updates with an unchanged walking state.
     */
    fun getStateStreak() = stateStreak

    /**
     * Unregister observer from [sensorModule].
     */
    fun stop() {
        sensorModule.unregisterObserver(this)
    }

    /**
     * Register observer at [sensorModule].
     */
    fun start() {
        walking = sensorModule.registerObserver(this)?.isWalking
            ?: false
        // Syncing lastWalking keeps the first updateStreak from counting the startup value as a
        // change.
        lastWalking = walking
    }

    /**
     * Increases [stateStreak], restarting it when the walking state changed since the last call.
     */
    fun updateStreak() {
        // Both methods lock this, so a sensor update cannot change walking between the comparison
        // and the copy into lastWalking.
        synchronized(this) {
            // A change restarts the count at 1, not 0, because this update itself counts. For
            // example, a streak of 3 while walking, followed by a not-walking reading, becomes 1.
            if (walking != lastWalking) stateStreak = 0
            lastWalking = walking
            stateStreak++
        }
    }

    /**
     * Callback for [sensor] - called, when the [WalkingSensorAccelerationPeak] receives a new value.
     * @param sensor: the sensor that triggered the notification.
     */
    override fun notifySensorUpdate(sensor: WalkingSensorAccelerationPeak) {
        synchronized(this) {
            // Only the state is recorded here. If the state flips and flips back between two
            // updateStreak calls, the streak never sees the change.
            walking = sensor.isWalking
        }
    }

}
