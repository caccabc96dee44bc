/*
 * Factory functions for the positioning presets. Each one starts from a default PositioningConfig
 * and overrides selected settings inside apply. High accuracy keeps every default, and best
 * accuracy changes only scoreBasedSelmeTiaEnabled. Balanced and power saving switch off the
 * adaptive, weighted-average and smoothing options and pin history sizes and publish intervals.
 * Each function runs once, when the preset constants are created.
 */
@file:JvmName("ConfigsKt")

package com.brinovo.android.backspin.common.config

/**
 * Unlike power saving, this preset also turns off path snapping and the sane-distance filter, and
 * it keeps two strongest beacons instead of three.
 */
internal fun createBalanced(): PositioningConfig {
    return PositioningConfig().apply {
        adaptivePositioningEnabled.value = false
        positionEvolvingWeightedAverageEnabled.value = false
        pathSnappingEnabled.value = false
        smartPositionRadiusFilterEnabled.value = false

        strongestBeaconCount.value = 2
        beaconRssiHistorySize.apply {
            adaptiveRangeStop = 200.0
            value = 3
            adaptiveMax = 24.0
            adaptiveRangeStart = 0.0
            adaptiveMin = 5.0
        }
        positionEvolvingWeightedAverageHistorySize.apply {
            adaptiveRangeStop = 500.0
            value = 3
            adaptiveMax = 18.0
            adaptiveRangeStart = 0.0
            adaptiveMin = 2.0
        }

        saneBeaconDistanceFilterEnabled.value = false
        sensibleMovementFilterEnabled.value = false

        // With 5 here against 30 in power saving, the two presets differ mainly in how long
        // scanning pauses, while both use a scan duration of 5.
        timeBetweenBeaconScans.value = 5
        beaconScanDuration.value = 5
        positionPublishInterval.apply {
            adaptiveRangeStop = 300.0
            value = 1
            adaptiveMax = 8.0
            adaptiveRangeStart = 0.0
            adaptiveMin = 1.0
        }

        beaconRssiSmoothingEnabled.value = false
        sensibleMovementFilterDistance.value = 0.0
    }
}

internal fun createBestAccuracy(): PositioningConfig {
    return PositioningConfig().apply {

        scoreBasedSelmeTiaEnabled.value = true
    }
}

internal fun createHighAccuracy(): PositioningConfig {
    return PositioningConfig()
}

internal fun createPowerSaving(): PositioningConfig {
    return PositioningConfig().apply {
        adaptivePositioningEnabled.value = false
        positionEvolvingWeightedAverageEnabled.value = false
        smartPositionRadiusFilterEnabled.value = false

        strongestBeaconCount.value = 3
        beaconRssiHistorySize.apply {
            adaptiveRangeStop = 200.0
            value = 3
            adaptiveMax = 24.0
            adaptiveRangeStart = 0.0
            adaptiveMin = 5.0
        }
        positionEvolvingWeightedAverageHistorySize.apply {
            adaptiveRangeStop = 500.0
            value = 3
            adaptiveMax = 18.0
            adaptiveRangeStart = 0.0
            adaptiveMin = 2.0
        }
        sensibleMovementFilterEnabled.value = false

        timeBetweenBeaconScans.value = 30
        beaconScanDuration.value = 5
        positionPublishInterval.apply {
            adaptiveRangeStop = 300.0
            value = 1
            adaptiveMax = 8.0
            adaptiveRangeStart = 0.0
            adaptiveMin = 1.0
        }

        beaconRssiSmoothingEnabled.value = false
        sensibleMovementFilterDistance.value = 0.0
    }
}
