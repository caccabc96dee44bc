package privedex

import com.brinovo.android.backspin.sensor.SensorModule
import com.brinovo.android.backspin.sensor.abstracts.SensorReader
import com.brinovo.android.backspin.sensor.implementations.AltitudeSensor

/**
 * This reader provides access to the altitude values received from [AltitudeSensor].
 * It is responsible for registering the reader at [SensorModule] and
 * handling the sensor related callbacks.
 *
 * Remember to call [stop] in order to unregister the reader from [SensorModule].
 */
class AltitudeSensorReader(private val sensorModule: SensorModule) : SensorReader<AltitudeSensor> {

    private var altitudeSensor: AltitudeSensor? = null

    /**
     * Access to current altitude sensor value.
     * @return value of altitude sensor.
     */
    fun currentAltitude() = altitudeSensor?.relativeAltitude

    /**
     * Unregister reader from [sensorModule].
     */
    fun stop() {
        sensorModule.unregisterReader(this)
        // After stop, currentAltitude returns null and resetGround does nothing until start is
        // called again.
        altitudeSensor = null
    }

    /**
     * Reset ground height of [altitudeSensor].
     */
    fun resetGround() {
        altitudeSensor?.let {
            it.setRelativeAltitudeGround()
        }
    }

    /**
     * Register reader at [sensorModule].
     */
    fun start() {
        // registerReader may return no sensor. In that case currentAltitude returns null and
        // resetGround does nothing.
        altitudeSensor = sensorModule.registerReader(this)
        altitudeSensor?.let {
            // The ground is set on start, so relative altitude is measured from the position at
            // start.
            it.setRelativeAltitudeGround()
            it.setCurrentGroundFloor()
        }
    }

}
