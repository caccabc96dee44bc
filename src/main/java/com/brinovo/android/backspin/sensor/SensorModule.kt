/*
 * Owns a fixed set of four sensors and routes observers and readers to them by the type argument
 * of the generic interface each one implements. Availability is computed once from device features
 * at construction, with rotation vector and gravity derived from the raw hardware flags. Callers
 * register and unregister through this module. destroy stops any measuring sensor and empties the
 * list, after which every lookup returns null.
 */
package com.brinovo.android.backspin.sensor

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager

import com.brinovo.android.backspin.common.BaseModule
import com.brinovo.android.backspin.common.config.GlobalConfig
import com.brinovo.android.backspin.sensor.abstracts.BaseSensor
import com.brinovo.android.backspin.sensor.abstracts.SensorObserver
import com.brinovo.android.backspin.sensor.abstracts.SensorReader
import com.brinovo.android.backspin.sensor.implementations.AltitudeSensor
import com.brinovo.android.backspin.sensor.implementations.MovementSensor
import com.brinovo.android.backspin.sensor.implementations.OrientationSensor
import com.brinovo.android.backspin.sensor.implementations.WalkingSensorAccelerationPeak

import java.lang.reflect.ParameterizedType

class SensorModule(applicationContext: Context, val config: GlobalConfig) : BaseModule() {

    val sensorManager: SensorManager = applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Filled only in init; a type that is never stored reads as unavailable.
     */
    private val sensorAvailability: MutableMap<Int, Boolean> = mutableMapOf()
    /**
     * Order matters, because findSensor returns the first sensor whose class matches.
     */
    private val sensors: MutableList<BaseSensor> = mutableListOf(
        AltitudeSensor(this), MovementSensor(this), WalkingSensorAccelerationPeak(this), OrientationSensor(this)
    )

    init {
        registerAvailability(applicationContext)
    }

    /**
     * On a device with an accelerometer and a compass but no gyroscope, rotation vector and
     * gravity both end up false, since each needs the gyroscope.
     */
    private fun registerAvailability(applicationContext: Context) {
        val m = applicationContext.packageManager

        sensorAvailability[Sensor.TYPE_ACCELEROMETER] = m.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
        sensorAvailability[Sensor.TYPE_GYROSCOPE] = m.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
        sensorAvailability[Sensor.TYPE_MAGNETIC_FIELD] = m.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
        sensorAvailability[Sensor.TYPE_PRESSURE] = m.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)

        // orientation sensor
        sensorAvailability[Sensor.TYPE_ROTATION_VECTOR] = (sensorAvailability[Sensor.TYPE_GYROSCOPE] ?: false)
                && (sensorAvailability[Sensor.TYPE_MAGNETIC_FIELD] ?: false)
                && (sensorAvailability[Sensor.TYPE_ACCELEROMETER] ?: false)

        // gravity sensor
        sensorAvailability[Sensor.TYPE_GRAVITY] = (sensorAvailability[Sensor.TYPE_ACCELEROMETER] ?: false)
                && ((sensorAvailability[Sensor.TYPE_GYROSCOPE] ?: false))
    }

    override fun destroy() {
        // Only sensors still measuring are stopped; after clear, no observer or reader can be
        // registered again.
        sensors.forEach { if (it.isMeasuring) it.stopMeasuring() }
        sensors.clear()
    }

    /**
     * Any type outside the six stored keys, such as Sensor.TYPE_LIGHT, reports false.
     */
    fun isSensorAvailable(sensorType: Int): Boolean = sensorAvailability[sensorType] ?: false

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseSensor> registerObserver(observer: SensorObserver<T>): T? {
        // The unchecked cast relies on findSensor matching the observer's type argument; a null
        // result means no sensor matched and nothing was started.
        val result: T? = findSensor(observer.javaClass) as T?
        result?.startObserving(observer)
        return result
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseSensor> registerReader(reader: SensorReader<T>): T? {
        val result: T? = findSensor(reader.javaClass) as T?
        result?.startReading(reader)
        return result
    }

    /**
     * The lookup mirrors registration, so the same observer class resolves to the same sensor it
     * was started on, unless destroy has run.
     */
    fun unregisterObserver(observer: SensorObserver<*>) {
        val result: BaseSensor? = findSensor(observer.javaClass)
        result?.stopObserving(observer)
    }

    fun unregisterReader(reader: SensorReader<*>) {
        val result: BaseSensor? = findSensor(reader.javaClass)
        result?.stopReading(reader)
    }

    /**
     * Scans only the interfaces declared directly on the given runtime class, not those of its
     * superclasses.
     */
    private fun findSensor(clazz: Class<*>): BaseSensor? {
        clazz.genericInterfaces.forEach { genericInterface ->
            (genericInterface as? ParameterizedType)?.actualTypeArguments?.forEach { type ->
                sensors.forEach {
                    // Matches when the type argument is this sensor's class or a subclass of it.
                    // For SensorObserver<MovementSensor> the AltitudeSensor entry is tested first,
                    // and the first entry that matches is returned.
                    if (it::class.java.isAssignableFrom(type as Class<*>)) {
                        return it
                    }
                }
            }
        }

        return null
    }
}
