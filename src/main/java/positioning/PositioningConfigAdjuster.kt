/*
 * Each update call feeds the walking flag and counter into a MovementIndicatorCalculator, reads
 * its indicator, and runs every adjustment against the given config with that indicator. Numeric
 * settings clamp the indicator to the setting's adaptive range start and stop, scale it linearly
 * between the setting's adaptive min and max, and round it. The one boolean setting compares
 * against the range start instead. The config is changed in place.
 */
package positioning

import android.view.animation.LinearInterpolator
import com.brinovo.android.backspin.common.config.PositioningConfig
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.utils.DoubleUtil

/**
 * Class for calculating and updating the different config values that are adaptive, relative to the value of the [MovementIndicatorCalculator].
 */
class PositioningConfigAdjuster {
    private val calculator = MovementIndicatorCalculator(2.0, 2.6)
    private val interpolator = LinearInterpolator()
    /**
     * One lambda per adaptive setting; each one writes its setting's value and posts it to the
     * debug visualizer, in list order.
     */
    private val adjustments = listOf<(PositioningConfig, Double) -> Unit>({ positioningConfig, value ->
        positioningConfig.positionPublishInterval.apply {
            // Example: adaptiveMin 1000, adaptiveMax 3000, range 0.0 to 1.0 and indicator 0.25
            // give 1000 + 2000 * 0.25 = 1500; interpolate has already rounded, so toInt drops
            // nothing.
            this.value = interpolate(value, adaptiveMin, adaptiveMax, adaptiveRangeStart, adaptiveRangeStop).toInt()
            Logger.DebugVisualizer.post("publish_interval", this.value.toString())
        }
    }, { positioningConfig, value ->
        positioningConfig.positionEvolvingWeightedAverageHistorySize.apply {
            this.value = interpolate(value, adaptiveMin, adaptiveMax, adaptiveRangeStart, adaptiveRangeStop).toInt()
            Logger.DebugVisualizer.post("position_history_size", this.value.toString())
        }
    }, { positioningConfig, value ->
        positioningConfig.beaconRssiHistorySize.apply {
            this.value = interpolate(value, adaptiveMin, adaptiveMax, adaptiveRangeStart, adaptiveRangeStop).toInt()
            Logger.DebugVisualizer.post("rssi_history_size", this.value.toString())
        }
    }, { positioningConfig, value ->
        positioningConfig.beaconTimeout.apply {
            this.value = interpolate(value, adaptiveMin, adaptiveMax, adaptiveRangeStart, adaptiveRangeStop).toInt()
            Logger.DebugVisualizer.post("beacon_timeout", this.value.toString())
        }

    }, { positioningConfig, value ->
        positioningConfig.smartPositionRadius.apply {
            // Kept as a Double, but interpolate rounds, so the radius is always a whole number.
            this.value = interpolate(value, adaptiveMin, adaptiveMax, adaptiveRangeStart, adaptiveRangeStop)
            Logger.DebugVisualizer.post("smart_radius", this.value.toString())
        }
    }, { positioningConfig, value ->
        positioningConfig.positionPlainAverageEnabled.apply {
            // True only when the indicator is strictly above the range start; an equal value gives
            // false.
            this.value = (value > adaptiveRangeStart)
            Logger.DebugVisualizer.post("plain_average", this.value.toString())
        }
    })

    fun update(config: PositioningConfig, isUserWalking: Boolean, walkingCounter: Int) {
        Logger.DebugVisualizer.post("walking", isUserWalking.toString())

        calculator.update(isUserWalking, walkingCounter)
        Logger.Position.d("new movement indicator: ${calculator.value()}")
        Logger.DebugVisualizer.post("movement_indicator", DoubleUtil.round(calculator.value(), 2).toString())

        adjustments.forEach { it.invoke(config, calculator.value()) }
    }

    /**
     * Maps the clamped fraction onto lowRange..highRange; LinearInterpolator returns its input
     * unchanged, and Math.round picks the nearest whole number.
     */
    private fun interpolate(movementIndicatorValue: Double, lowRange: Double, highRange: Double, activeMinRange: Double, activeMaxRange: Double): Double {
        return Math.round((highRange - lowRange) * interpolator.getInterpolation(normalize(movementIndicatorValue, activeMinRange, activeMaxRange).toFloat()) + lowRange).toDouble()
    }

    /**
     * Clamps to 0..1; for a range of 2 to 4, an indicator of 1 gives 0.0, 3 gives 0.5 and 5 gives
     * 1.0.
     */
    private fun normalize(movementIndicatorValue: Double, activeMinRange: Double, activeMaxRange: Double): Double = when {
        movementIndicatorValue < activeMinRange -> 0.0
        movementIndicatorValue > activeMaxRange -> 1.0
        else -> (movementIndicatorValue - activeMinRange) / (activeMaxRange - activeMinRange)
    }
}
