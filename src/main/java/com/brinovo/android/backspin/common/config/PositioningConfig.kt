/*
 * Holds the tunable positioning settings as one object per setting. Each setting is a small nested
 * class with a mutable value, a display name and a short description, and six of them also carry
 * adaptive range and bound numbers. A config builds all its setting objects with literal defaults
 * when constructed, and its properties are read-only references, so the setting objects are never
 * swapped out and only their fields change. clone makes an independent instance by building a
 * fresh config and overwriting each field from this one, while copy writes the same fields into a
 * caller-supplied config and returns it. Both methods list every field by hand, so a field added
 * to any setting class must be added to both.
 */
package com.brinovo.android.backspin.common.config

/**
 * Takes no constructor parameters, so every new instance starts from the literal defaults written
 * in the nested classes below. The nested classes are not inner, so a setting object holds no
 * reference back to a config and can also be created on its own; for example,
 * PositioningConfig.BeaconTimeout() yields value 10.
 */
class PositioningConfig {

    /**
     * Every property is a val initialized with a new object, so a config owns the same 39 setting
     * objects for its whole life and no two configs share one. Values change only through each
     * object's var fields, which is why clone and copy assign field by field.
     */
    val beaconBatteryScanEnabled = BeaconBatteryScanEnabled()
    val timeBetweenBeaconBatteryScans = TimeBetweenBeaconBatteryScans()
    val beaconBatteryScanDuration = BeaconBatteryScanDuration()
    val beaconsFromAllLevelsEnabled = BeaconsFromAllLevelsEnabled()
    val adaptivePositioningEnabled = AdaptivePositioningEnabled()
    val pathSnappingMaximumDistance = PathSnappingMaximumDistance()
    val positionEvolvingWeightedAverageEnabled = PositionEvolvingWeightedAverageEnabled()
    /**
     * beaconTimeout is the first of six settings whose class also has adaptiveRangeStart,
     * adaptiveRangeStop, adaptiveMin and adaptiveMax. The others are beaconRssiHistorySize,
     * positionEvolvingWeightedAverageHistorySize, smartPositionRadius, positionPublishInterval and
     * positionPlainAverageEnabled.
     */
    val beaconTimeout = BeaconTimeout()
    val pathSnappingEnabled = PathSnappingEnabled()
    /**
     * The scoreBasedSelmeTia settings are spread through this list rather than grouped.
     * Declaration order only fixes the order in which the objects are built, and no setting
     * initializer reads another, so reordering these lines changes nothing.
     */
    val scoreBasedSelmeTiaCurrentLevelScore = ScoreBasedSelmeTiaCurrentLevelScore()
    val scoreBasedSelmeTiaTenaciousScore = ScoreBasedSelmeTiaTenaciousScore()
    val scoreBasedSelmeTiaEnabled = ScoreBasedSelmeTiaEnabled()
    val smartPositionRadiusFilterEnabled = SmartPositionRadiusFilterEnabled()
    val strongestBeaconCount = StrongestBeaconCount()
    val strengthBasedBarrierPenetrationEnabled = StrengthBasedBarrierPenetrationEnabled()
    val scoreBasedSelmeTiaTenaciousBoottime = ScoreBasedSelmeTiaTenaciousBoottime()
    val sensibleRssiFilterFactor = SensibleRssiFilterFactor()
    val beaconRssiHistorySize = BeaconRssiHistorySize()
    val positionEvolvingWeightedAverageHistorySize = PositionEvolvingWeightedAverageHistorySize()
    val saneBeaconDistanceFilterEnabled = SaneBeaconDistanceFilterEnabled()
    val rssiPowerWeightedAverageEnabled = RssiPowerWeightedAverageEnabled()
    val scoreBasedSelmeTiaRssiLevelScore = ScoreBasedSelmeTiaRssiLevelScore()
    val sensibleMovementFilterEnabled = SensibleMovementFilterEnabled()
    val timeBetweenBeaconScans = TimeBetweenBeaconScans()
    val saneBeaconDistance = SaneBeaconDistance()
    val positionKalmanFilterEnabled = PositionKalmanFilterEnabled()
    val beaconScanDuration = BeaconScanDuration()
    val smartPositionRadius = SmartPositionRadius()
    val positionPublishInterval = PositionPublishInterval()
    val scoreBasedSelmeTiaAltimeterScoreSame = ScoreBasedSelmeTiaAltimeterScoreSame()
    val beaconRssiSmoothingEnabled = BeaconRssiSmoothingEnabled()
    val scoreBasedSelmeTiaAltimeterSafetyHeight = ScoreBasedSelmeTiaAltimeterSafetyHeight()
    val scoreBasedSelmeTiaCurrentLevelBoottime = ScoreBasedSelmeTiaCurrentLevelBoottime()
    val positionPlainAverageEnabled = PositionPlainAverageEnabled()
    val scoreBasedSelmeTiaAltimeterScoreOther = ScoreBasedSelmeTiaAltimeterScoreOther()
    val scoreBasedSelmeTiaAltimeterSafetyInterval = ScoreBasedSelmeTiaAltimeterSafetyInterval()
    val scoreBasedSelmeTiaStrongestBeaconScore = ScoreBasedSelmeTiaStrongestBeaconScore()
    val sensibleMovementFilterDistance = SensibleMovementFilterDistance()
    val sensibleRssiFilterEnabled = SensibleRssiFilterEnabled()

    /**
     * Returns an independent config with the same values and labels as this one. It builds a new
     * config, which already holds defaults, then overwrites each field of each setting from this
     * instance. Example: with this.beaconTimeout.value at 30, the new config first holds the
     * default 10 and the assignment below makes it 30. A later change of the clone to 40 leaves
     * this config at 30, because the two hold different BeaconTimeout objects.
     */
    fun clone(): PositioningConfig {
        // Starting from a fresh instance means any field left out of the assignments below keeps
        // its literal default instead of this config's value.
        val cloned = PositioningConfig()
        // Basic settings copy three fields: value, name and shortDescription. The Strings are
        // shared by reference, which is equivalent to copying them because Kotlin Strings cannot
        // be changed.
        cloned.beaconBatteryScanEnabled.value = beaconBatteryScanEnabled.value
        cloned.beaconBatteryScanEnabled.name = beaconBatteryScanEnabled.name
        cloned.beaconBatteryScanEnabled.shortDescription = beaconBatteryScanEnabled.shortDescription
        cloned.timeBetweenBeaconBatteryScans.value = timeBetweenBeaconBatteryScans.value
        cloned.timeBetweenBeaconBatteryScans.name = timeBetweenBeaconBatteryScans.name
        cloned.timeBetweenBeaconBatteryScans.shortDescription = timeBetweenBeaconBatteryScans.shortDescription
        cloned.beaconBatteryScanDuration.value = beaconBatteryScanDuration.value
        cloned.beaconBatteryScanDuration.name = beaconBatteryScanDuration.name
        cloned.beaconBatteryScanDuration.shortDescription = beaconBatteryScanDuration.shortDescription
        cloned.beaconsFromAllLevelsEnabled.value = beaconsFromAllLevelsEnabled.value
        cloned.beaconsFromAllLevelsEnabled.name = beaconsFromAllLevelsEnabled.name
        cloned.beaconsFromAllLevelsEnabled.shortDescription = beaconsFromAllLevelsEnabled.shortDescription
        cloned.adaptivePositioningEnabled.value = adaptivePositioningEnabled.value
        cloned.adaptivePositioningEnabled.name = adaptivePositioningEnabled.name
        cloned.adaptivePositioningEnabled.shortDescription = adaptivePositioningEnabled.shortDescription
        cloned.pathSnappingMaximumDistance.value = pathSnappingMaximumDistance.value
        cloned.pathSnappingMaximumDistance.name = pathSnappingMaximumDistance.name
        cloned.pathSnappingMaximumDistance.shortDescription = pathSnappingMaximumDistance.shortDescription
        cloned.positionEvolvingWeightedAverageEnabled.value = positionEvolvingWeightedAverageEnabled.value
        cloned.positionEvolvingWeightedAverageEnabled.name = positionEvolvingWeightedAverageEnabled.name
        cloned.positionEvolvingWeightedAverageEnabled.shortDescription = positionEvolvingWeightedAverageEnabled.shortDescription
        // Adaptive settings copy seven fields: the basic three plus adaptiveRangeStart,
        // adaptiveRangeStop, adaptiveMin and adaptiveMax. These are plain field writes with no
        // custom setters, so their order within the block has no effect.
        cloned.beaconTimeout.shortDescription = beaconTimeout.shortDescription
        cloned.beaconTimeout.adaptiveRangeStop = beaconTimeout.adaptiveRangeStop
        cloned.beaconTimeout.value = beaconTimeout.value
        cloned.beaconTimeout.adaptiveMax = beaconTimeout.adaptiveMax
        cloned.beaconTimeout.adaptiveRangeStart = beaconTimeout.adaptiveRangeStart
        cloned.beaconTimeout.adaptiveMin = beaconTimeout.adaptiveMin
        cloned.beaconTimeout.name = beaconTimeout.name
        cloned.pathSnappingEnabled.value = pathSnappingEnabled.value
        cloned.pathSnappingEnabled.name = pathSnappingEnabled.name
        cloned.pathSnappingEnabled.shortDescription = pathSnappingEnabled.shortDescription
        cloned.scoreBasedSelmeTiaCurrentLevelScore.value = scoreBasedSelmeTiaCurrentLevelScore.value
        cloned.scoreBasedSelmeTiaCurrentLevelScore.name = scoreBasedSelmeTiaCurrentLevelScore.name
        cloned.scoreBasedSelmeTiaCurrentLevelScore.shortDescription = scoreBasedSelmeTiaCurrentLevelScore.shortDescription
        cloned.scoreBasedSelmeTiaTenaciousScore.value = scoreBasedSelmeTiaTenaciousScore.value
        cloned.scoreBasedSelmeTiaTenaciousScore.name = scoreBasedSelmeTiaTenaciousScore.name
        cloned.scoreBasedSelmeTiaTenaciousScore.shortDescription = scoreBasedSelmeTiaTenaciousScore.shortDescription
        cloned.scoreBasedSelmeTiaEnabled.value = scoreBasedSelmeTiaEnabled.value
        cloned.scoreBasedSelmeTiaEnabled.name = scoreBasedSelmeTiaEnabled.name
        cloned.scoreBasedSelmeTiaEnabled.shortDescription = scoreBasedSelmeTiaEnabled.shortDescription
        cloned.smartPositionRadiusFilterEnabled.value = smartPositionRadiusFilterEnabled.value
        cloned.smartPositionRadiusFilterEnabled.name = smartPositionRadiusFilterEnabled.name
        cloned.smartPositionRadiusFilterEnabled.shortDescription = smartPositionRadiusFilterEnabled.shortDescription
        cloned.strongestBeaconCount.value = strongestBeaconCount.value
        cloned.strongestBeaconCount.name = strongestBeaconCount.name
        cloned.strongestBeaconCount.shortDescription = strongestBeaconCount.shortDescription
        cloned.strengthBasedBarrierPenetrationEnabled.value = strengthBasedBarrierPenetrationEnabled.value
        cloned.strengthBasedBarrierPenetrationEnabled.name = strengthBasedBarrierPenetrationEnabled.name
        cloned.strengthBasedBarrierPenetrationEnabled.shortDescription = strengthBasedBarrierPenetrationEnabled.shortDescription
        cloned.scoreBasedSelmeTiaTenaciousBoottime.value = scoreBasedSelmeTiaTenaciousBoottime.value
        cloned.scoreBasedSelmeTiaTenaciousBoottime.name = scoreBasedSelmeTiaTenaciousBoottime.name
        cloned.scoreBasedSelmeTiaTenaciousBoottime.shortDescription = scoreBasedSelmeTiaTenaciousBoottime.shortDescription
        cloned.sensibleRssiFilterFactor.value = sensibleRssiFilterFactor.value
        cloned.sensibleRssiFilterFactor.name = sensibleRssiFilterFactor.name
        cloned.sensibleRssiFilterFactor.shortDescription = sensibleRssiFilterFactor.shortDescription
        // beaconRssiHistorySize is copied with all seven fields, so a clone keeps any adjusted
        // adaptive range and bounds as well as the current value.
        cloned.beaconRssiHistorySize.shortDescription = beaconRssiHistorySize.shortDescription
        cloned.beaconRssiHistorySize.adaptiveRangeStop = beaconRssiHistorySize.adaptiveRangeStop
        cloned.beaconRssiHistorySize.value = beaconRssiHistorySize.value
        cloned.beaconRssiHistorySize.adaptiveMax = beaconRssiHistorySize.adaptiveMax
        cloned.beaconRssiHistorySize.adaptiveRangeStart = beaconRssiHistorySize.adaptiveRangeStart
        cloned.beaconRssiHistorySize.adaptiveMin = beaconRssiHistorySize.adaptiveMin
        cloned.beaconRssiHistorySize.name = beaconRssiHistorySize.name
        cloned.positionEvolvingWeightedAverageHistorySize.shortDescription = positionEvolvingWeightedAverageHistorySize.shortDescription
        cloned.positionEvolvingWeightedAverageHistorySize.adaptiveRangeStop = positionEvolvingWeightedAverageHistorySize.adaptiveRangeStop
        cloned.positionEvolvingWeightedAverageHistorySize.value = positionEvolvingWeightedAverageHistorySize.value
        cloned.positionEvolvingWeightedAverageHistorySize.adaptiveMax = positionEvolvingWeightedAverageHistorySize.adaptiveMax
        cloned.positionEvolvingWeightedAverageHistorySize.adaptiveRangeStart = positionEvolvingWeightedAverageHistorySize.adaptiveRangeStart
        cloned.positionEvolvingWeightedAverageHistorySize.adaptiveMin = positionEvolvingWeightedAverageHistorySize.adaptiveMin
        cloned.positionEvolvingWeightedAverageHistorySize.name = positionEvolvingWeightedAverageHistorySize.name
        cloned.saneBeaconDistanceFilterEnabled.value = saneBeaconDistanceFilterEnabled.value
        cloned.saneBeaconDistanceFilterEnabled.name = saneBeaconDistanceFilterEnabled.name
        cloned.saneBeaconDistanceFilterEnabled.shortDescription = saneBeaconDistanceFilterEnabled.shortDescription
        cloned.rssiPowerWeightedAverageEnabled.value = rssiPowerWeightedAverageEnabled.value
        cloned.rssiPowerWeightedAverageEnabled.name = rssiPowerWeightedAverageEnabled.name
        cloned.rssiPowerWeightedAverageEnabled.shortDescription = rssiPowerWeightedAverageEnabled.shortDescription
        cloned.scoreBasedSelmeTiaRssiLevelScore.value = scoreBasedSelmeTiaRssiLevelScore.value
        cloned.scoreBasedSelmeTiaRssiLevelScore.name = scoreBasedSelmeTiaRssiLevelScore.name
        cloned.scoreBasedSelmeTiaRssiLevelScore.shortDescription = scoreBasedSelmeTiaRssiLevelScore.shortDescription
        cloned.sensibleMovementFilterEnabled.value = sensibleMovementFilterEnabled.value
        cloned.sensibleMovementFilterEnabled.name = sensibleMovementFilterEnabled.name
        cloned.sensibleMovementFilterEnabled.shortDescription = sensibleMovementFilterEnabled.shortDescription
        cloned.timeBetweenBeaconScans.value = timeBetweenBeaconScans.value
        cloned.timeBetweenBeaconScans.name = timeBetweenBeaconScans.name
        cloned.timeBetweenBeaconScans.shortDescription = timeBetweenBeaconScans.shortDescription
        cloned.saneBeaconDistance.value = saneBeaconDistance.value
        cloned.saneBeaconDistance.name = saneBeaconDistance.name
        cloned.saneBeaconDistance.shortDescription = saneBeaconDistance.shortDescription
        cloned.positionKalmanFilterEnabled.value = positionKalmanFilterEnabled.value
        cloned.positionKalmanFilterEnabled.name = positionKalmanFilterEnabled.name
        cloned.positionKalmanFilterEnabled.shortDescription = positionKalmanFilterEnabled.shortDescription
        cloned.beaconScanDuration.value = beaconScanDuration.value
        cloned.beaconScanDuration.name = beaconScanDuration.name
        cloned.beaconScanDuration.shortDescription = beaconScanDuration.shortDescription
        // smartPositionRadius copies a Double value, unlike the Int values of the adaptive
        // settings above it, but the same seven fields apply.
        cloned.smartPositionRadius.shortDescription = smartPositionRadius.shortDescription
        cloned.smartPositionRadius.adaptiveRangeStop = smartPositionRadius.adaptiveRangeStop
        cloned.smartPositionRadius.value = smartPositionRadius.value
        cloned.smartPositionRadius.adaptiveMax = smartPositionRadius.adaptiveMax
        cloned.smartPositionRadius.adaptiveRangeStart = smartPositionRadius.adaptiveRangeStart
        cloned.smartPositionRadius.adaptiveMin = smartPositionRadius.adaptiveMin
        cloned.smartPositionRadius.name = smartPositionRadius.name
        cloned.positionPublishInterval.shortDescription = positionPublishInterval.shortDescription
        cloned.positionPublishInterval.adaptiveRangeStop = positionPublishInterval.adaptiveRangeStop
        cloned.positionPublishInterval.value = positionPublishInterval.value
        cloned.positionPublishInterval.adaptiveMax = positionPublishInterval.adaptiveMax
        cloned.positionPublishInterval.adaptiveRangeStart = positionPublishInterval.adaptiveRangeStart
        cloned.positionPublishInterval.adaptiveMin = positionPublishInterval.adaptiveMin
        cloned.positionPublishInterval.name = positionPublishInterval.name
        cloned.scoreBasedSelmeTiaAltimeterScoreSame.value = scoreBasedSelmeTiaAltimeterScoreSame.value
        cloned.scoreBasedSelmeTiaAltimeterScoreSame.name = scoreBasedSelmeTiaAltimeterScoreSame.name
        cloned.scoreBasedSelmeTiaAltimeterScoreSame.shortDescription = scoreBasedSelmeTiaAltimeterScoreSame.shortDescription
        cloned.beaconRssiSmoothingEnabled.value = beaconRssiSmoothingEnabled.value
        cloned.beaconRssiSmoothingEnabled.name = beaconRssiSmoothingEnabled.name
        cloned.beaconRssiSmoothingEnabled.shortDescription = beaconRssiSmoothingEnabled.shortDescription
        cloned.scoreBasedSelmeTiaAltimeterSafetyHeight.value = scoreBasedSelmeTiaAltimeterSafetyHeight.value
        cloned.scoreBasedSelmeTiaAltimeterSafetyHeight.name = scoreBasedSelmeTiaAltimeterSafetyHeight.name
        cloned.scoreBasedSelmeTiaAltimeterSafetyHeight.shortDescription = scoreBasedSelmeTiaAltimeterSafetyHeight.shortDescription
        cloned.scoreBasedSelmeTiaCurrentLevelBoottime.value = scoreBasedSelmeTiaCurrentLevelBoottime.value
        cloned.scoreBasedSelmeTiaCurrentLevelBoottime.name = scoreBasedSelmeTiaCurrentLevelBoottime.name
        cloned.scoreBasedSelmeTiaCurrentLevelBoottime.shortDescription = scoreBasedSelmeTiaCurrentLevelBoottime.shortDescription
        // positionPlainAverageEnabled goes through the seven-field path even though its value is a
        // Boolean, so its 400.0 to 500.0 range and 0.0 bounds are carried into the clone too.
        cloned.positionPlainAverageEnabled.shortDescription = positionPlainAverageEnabled.shortDescription
        cloned.positionPlainAverageEnabled.adaptiveRangeStop = positionPlainAverageEnabled.adaptiveRangeStop
        cloned.positionPlainAverageEnabled.value = positionPlainAverageEnabled.value
        cloned.positionPlainAverageEnabled.adaptiveMax = positionPlainAverageEnabled.adaptiveMax
        cloned.positionPlainAverageEnabled.adaptiveRangeStart = positionPlainAverageEnabled.adaptiveRangeStart
        cloned.positionPlainAverageEnabled.adaptiveMin = positionPlainAverageEnabled.adaptiveMin
        cloned.positionPlainAverageEnabled.name = positionPlainAverageEnabled.name
        cloned.scoreBasedSelmeTiaAltimeterScoreOther.value = scoreBasedSelmeTiaAltimeterScoreOther.value
        cloned.scoreBasedSelmeTiaAltimeterScoreOther.name = scoreBasedSelmeTiaAltimeterScoreOther.name
        cloned.scoreBasedSelmeTiaAltimeterScoreOther.shortDescription = scoreBasedSelmeTiaAltimeterScoreOther.shortDescription
        cloned.scoreBasedSelmeTiaAltimeterSafetyInterval.value = scoreBasedSelmeTiaAltimeterSafetyInterval.value
        cloned.scoreBasedSelmeTiaAltimeterSafetyInterval.name = scoreBasedSelmeTiaAltimeterSafetyInterval.name
        cloned.scoreBasedSelmeTiaAltimeterSafetyInterval.shortDescription = scoreBasedSelmeTiaAltimeterSafetyInterval.shortDescription
        cloned.scoreBasedSelmeTiaStrongestBeaconScore.value = scoreBasedSelmeTiaStrongestBeaconScore.value
        cloned.scoreBasedSelmeTiaStrongestBeaconScore.name = scoreBasedSelmeTiaStrongestBeaconScore.name
        cloned.scoreBasedSelmeTiaStrongestBeaconScore.shortDescription = scoreBasedSelmeTiaStrongestBeaconScore.shortDescription
        cloned.sensibleMovementFilterDistance.value = sensibleMovementFilterDistance.value
        cloned.sensibleMovementFilterDistance.name = sensibleMovementFilterDistance.name
        cloned.sensibleMovementFilterDistance.shortDescription = sensibleMovementFilterDistance.shortDescription
        cloned.sensibleRssiFilterEnabled.value = sensibleRssiFilterEnabled.value
        cloned.sensibleRssiFilterEnabled.name = sensibleRssiFilterEnabled.name
        cloned.sensibleRssiFilterEnabled.shortDescription = sensibleRssiFilterEnabled.shortDescription
        // The returned object is a new instance, never this, so callers can modify it without
        // touching the source.
        return cloned
    }

    /**
     * Writes this config's fields into targetObject in place and returns that same target for
     * chaining; no new objects are created. The target's setting objects keep their identity, so
     * code already holding target.smartPositionRadius sees the new numbers. Passing this as the
     * target rewrites each field with its own value and changes nothing.
     */
    fun copy(targetObject: PositioningConfig): PositioningConfig {
        // Unlike clone, the target does not start from defaults. Any field not assigned here keeps
        // whatever the target held before, which is neither this config's value nor the default.
        targetObject.beaconBatteryScanEnabled.value = beaconBatteryScanEnabled.value
        targetObject.beaconBatteryScanEnabled.name = beaconBatteryScanEnabled.name
        targetObject.beaconBatteryScanEnabled.shortDescription = beaconBatteryScanEnabled.shortDescription
        targetObject.timeBetweenBeaconBatteryScans.value = timeBetweenBeaconBatteryScans.value
        targetObject.timeBetweenBeaconBatteryScans.name = timeBetweenBeaconBatteryScans.name
        targetObject.timeBetweenBeaconBatteryScans.shortDescription = timeBetweenBeaconBatteryScans.shortDescription
        targetObject.beaconBatteryScanDuration.value = beaconBatteryScanDuration.value
        targetObject.beaconBatteryScanDuration.name = beaconBatteryScanDuration.name
        targetObject.beaconBatteryScanDuration.shortDescription = beaconBatteryScanDuration.shortDescription
        targetObject.beaconsFromAllLevelsEnabled.value = beaconsFromAllLevelsEnabled.value
        targetObject.beaconsFromAllLevelsEnabled.name = beaconsFromAllLevelsEnabled.name
        targetObject.beaconsFromAllLevelsEnabled.shortDescription = beaconsFromAllLevelsEnabled.shortDescription
        targetObject.adaptivePositioningEnabled.value = adaptivePositioningEnabled.value
        targetObject.adaptivePositioningEnabled.name = adaptivePositioningEnabled.name
        targetObject.adaptivePositioningEnabled.shortDescription = adaptivePositioningEnabled.shortDescription
        targetObject.pathSnappingMaximumDistance.value = pathSnappingMaximumDistance.value
        targetObject.pathSnappingMaximumDistance.name = pathSnappingMaximumDistance.name
        targetObject.pathSnappingMaximumDistance.shortDescription = pathSnappingMaximumDistance.shortDescription
        targetObject.positionEvolvingWeightedAverageEnabled.value = positionEvolvingWeightedAverageEnabled.value
        targetObject.positionEvolvingWeightedAverageEnabled.name = positionEvolvingWeightedAverageEnabled.name
        targetObject.positionEvolvingWeightedAverageEnabled.shortDescription = positionEvolvingWeightedAverageEnabled.shortDescription
        // The seven adaptive fields of beaconTimeout are written before the next setting. No
        // setting reads another, so the order across and within settings carries no dependency.
        targetObject.beaconTimeout.shortDescription = beaconTimeout.shortDescription
        targetObject.beaconTimeout.adaptiveRangeStop = beaconTimeout.adaptiveRangeStop
        targetObject.beaconTimeout.value = beaconTimeout.value
        targetObject.beaconTimeout.adaptiveMax = beaconTimeout.adaptiveMax
        targetObject.beaconTimeout.adaptiveRangeStart = beaconTimeout.adaptiveRangeStart
        targetObject.beaconTimeout.adaptiveMin = beaconTimeout.adaptiveMin
        targetObject.beaconTimeout.name = beaconTimeout.name
        targetObject.pathSnappingEnabled.value = pathSnappingEnabled.value
        targetObject.pathSnappingEnabled.name = pathSnappingEnabled.name
        targetObject.pathSnappingEnabled.shortDescription = pathSnappingEnabled.shortDescription
        targetObject.scoreBasedSelmeTiaCurrentLevelScore.value = scoreBasedSelmeTiaCurrentLevelScore.value
        targetObject.scoreBasedSelmeTiaCurrentLevelScore.name = scoreBasedSelmeTiaCurrentLevelScore.name
        targetObject.scoreBasedSelmeTiaCurrentLevelScore.shortDescription = scoreBasedSelmeTiaCurrentLevelScore.shortDescription
        targetObject.scoreBasedSelmeTiaTenaciousScore.value = scoreBasedSelmeTiaTenaciousScore.value
        targetObject.scoreBasedSelmeTiaTenaciousScore.name = scoreBasedSelmeTiaTenaciousScore.name
        targetObject.scoreBasedSelmeTiaTenaciousScore.shortDescription = scoreBasedSelmeTiaTenaciousScore.shortDescription
        targetObject.scoreBasedSelmeTiaEnabled.value = scoreBasedSelmeTiaEnabled.value
        targetObject.scoreBasedSelmeTiaEnabled.name = scoreBasedSelmeTiaEnabled.name
        targetObject.scoreBasedSelmeTiaEnabled.shortDescription = scoreBasedSelmeTiaEnabled.shortDescription
        targetObject.smartPositionRadiusFilterEnabled.value = smartPositionRadiusFilterEnabled.value
        targetObject.smartPositionRadiusFilterEnabled.name = smartPositionRadiusFilterEnabled.name
        targetObject.smartPositionRadiusFilterEnabled.shortDescription = smartPositionRadiusFilterEnabled.shortDescription
        targetObject.strongestBeaconCount.value = strongestBeaconCount.value
        targetObject.strongestBeaconCount.name = strongestBeaconCount.name
        targetObject.strongestBeaconCount.shortDescription = strongestBeaconCount.shortDescription
        targetObject.strengthBasedBarrierPenetrationEnabled.value = strengthBasedBarrierPenetrationEnabled.value
        targetObject.strengthBasedBarrierPenetrationEnabled.name = strengthBasedBarrierPenetrationEnabled.name
        targetObject.strengthBasedBarrierPenetrationEnabled.shortDescription = strengthBasedBarrierPenetrationEnabled.shortDescription
        targetObject.scoreBasedSelmeTiaTenaciousBoottime.value = scoreBasedSelmeTiaTenaciousBoottime.value
        targetObject.scoreBasedSelmeTiaTenaciousBoottime.name = scoreBasedSelmeTiaTenaciousBoottime.name
        targetObject.scoreBasedSelmeTiaTenaciousBoottime.shortDescription = scoreBasedSelmeTiaTenaciousBoottime.shortDescription
        targetObject.sensibleRssiFilterFactor.value = sensibleRssiFilterFactor.value
        targetObject.sensibleRssiFilterFactor.name = sensibleRssiFilterFactor.name
        targetObject.sensibleRssiFilterFactor.shortDescription = sensibleRssiFilterFactor.shortDescription
        targetObject.beaconRssiHistorySize.shortDescription = beaconRssiHistorySize.shortDescription
        targetObject.beaconRssiHistorySize.adaptiveRangeStop = beaconRssiHistorySize.adaptiveRangeStop
        targetObject.beaconRssiHistorySize.value = beaconRssiHistorySize.value
        targetObject.beaconRssiHistorySize.adaptiveMax = beaconRssiHistorySize.adaptiveMax
        targetObject.beaconRssiHistorySize.adaptiveRangeStart = beaconRssiHistorySize.adaptiveRangeStart
        targetObject.beaconRssiHistorySize.adaptiveMin = beaconRssiHistorySize.adaptiveMin
        targetObject.beaconRssiHistorySize.name = beaconRssiHistorySize.name
        targetObject.positionEvolvingWeightedAverageHistorySize.shortDescription = positionEvolvingWeightedAverageHistorySize.shortDescription
        targetObject.positionEvolvingWeightedAverageHistorySize.adaptiveRangeStop = positionEvolvingWeightedAverageHistorySize.adaptiveRangeStop
        targetObject.positionEvolvingWeightedAverageHistorySize.value = positionEvolvingWeightedAverageHistorySize.value
        targetObject.positionEvolvingWeightedAverageHistorySize.adaptiveMax = positionEvolvingWeightedAverageHistorySize.adaptiveMax
        targetObject.positionEvolvingWeightedAverageHistorySize.adaptiveRangeStart = positionEvolvingWeightedAverageHistorySize.adaptiveRangeStart
        targetObject.positionEvolvingWeightedAverageHistorySize.adaptiveMin = positionEvolvingWeightedAverageHistorySize.adaptiveMin
        targetObject.positionEvolvingWeightedAverageHistorySize.name = positionEvolvingWeightedAverageHistorySize.name
        targetObject.saneBeaconDistanceFilterEnabled.value = saneBeaconDistanceFilterEnabled.value
        targetObject.saneBeaconDistanceFilterEnabled.name = saneBeaconDistanceFilterEnabled.name
        targetObject.saneBeaconDistanceFilterEnabled.shortDescription = saneBeaconDistanceFilterEnabled.shortDescription
        targetObject.rssiPowerWeightedAverageEnabled.value = rssiPowerWeightedAverageEnabled.value
        targetObject.rssiPowerWeightedAverageEnabled.name = rssiPowerWeightedAverageEnabled.name
        targetObject.rssiPowerWeightedAverageEnabled.shortDescription = rssiPowerWeightedAverageEnabled.shortDescription
        targetObject.scoreBasedSelmeTiaRssiLevelScore.value = scoreBasedSelmeTiaRssiLevelScore.value
        targetObject.scoreBasedSelmeTiaRssiLevelScore.name = scoreBasedSelmeTiaRssiLevelScore.name
        targetObject.scoreBasedSelmeTiaRssiLevelScore.shortDescription = scoreBasedSelmeTiaRssiLevelScore.shortDescription
        targetObject.sensibleMovementFilterEnabled.value = sensibleMovementFilterEnabled.value
        targetObject.sensibleMovementFilterEnabled.name = sensibleMovementFilterEnabled.name
        targetObject.sensibleMovementFilterEnabled.shortDescription = sensibleMovementFilterEnabled.shortDescription
        targetObject.timeBetweenBeaconScans.value = timeBetweenBeaconScans.value
        targetObject.timeBetweenBeaconScans.name = timeBetweenBeaconScans.name
        targetObject.timeBetweenBeaconScans.shortDescription = timeBetweenBeaconScans.shortDescription
        targetObject.saneBeaconDistance.value = saneBeaconDistance.value
        targetObject.saneBeaconDistance.name = saneBeaconDistance.name
        targetObject.saneBeaconDistance.shortDescription = saneBeaconDistance.shortDescription
        targetObject.positionKalmanFilterEnabled.value = positionKalmanFilterEnabled.value
        targetObject.positionKalmanFilterEnabled.name = positionKalmanFilterEnabled.name
        targetObject.positionKalmanFilterEnabled.shortDescription = positionKalmanFilterEnabled.shortDescription
        targetObject.beaconScanDuration.value = beaconScanDuration.value
        targetObject.beaconScanDuration.name = beaconScanDuration.name
        targetObject.beaconScanDuration.shortDescription = beaconScanDuration.shortDescription
        targetObject.smartPositionRadius.shortDescription = smartPositionRadius.shortDescription
        targetObject.smartPositionRadius.adaptiveRangeStop = smartPositionRadius.adaptiveRangeStop
        targetObject.smartPositionRadius.value = smartPositionRadius.value
        targetObject.smartPositionRadius.adaptiveMax = smartPositionRadius.adaptiveMax
        targetObject.smartPositionRadius.adaptiveRangeStart = smartPositionRadius.adaptiveRangeStart
        targetObject.smartPositionRadius.adaptiveMin = smartPositionRadius.adaptiveMin
        targetObject.smartPositionRadius.name = smartPositionRadius.name
        targetObject.positionPublishInterval.shortDescription = positionPublishInterval.shortDescription
        targetObject.positionPublishInterval.adaptiveRangeStop = positionPublishInterval.adaptiveRangeStop
        targetObject.positionPublishInterval.value = positionPublishInterval.value
        targetObject.positionPublishInterval.adaptiveMax = positionPublishInterval.adaptiveMax
        targetObject.positionPublishInterval.adaptiveRangeStart = positionPublishInterval.adaptiveRangeStart
        targetObject.positionPublishInterval.adaptiveMin = positionPublishInterval.adaptiveMin
        targetObject.positionPublishInterval.name = positionPublishInterval.name
        targetObject.scoreBasedSelmeTiaAltimeterScoreSame.value = scoreBasedSelmeTiaAltimeterScoreSame.value
        targetObject.scoreBasedSelmeTiaAltimeterScoreSame.name = scoreBasedSelmeTiaAltimeterScoreSame.name
        targetObject.scoreBasedSelmeTiaAltimeterScoreSame.shortDescription = scoreBasedSelmeTiaAltimeterScoreSame.shortDescription
        targetObject.beaconRssiSmoothingEnabled.value = beaconRssiSmoothingEnabled.value
        targetObject.beaconRssiSmoothingEnabled.name = beaconRssiSmoothingEnabled.name
        targetObject.beaconRssiSmoothingEnabled.shortDescription = beaconRssiSmoothingEnabled.shortDescription
        targetObject.scoreBasedSelmeTiaAltimeterSafetyHeight.value = scoreBasedSelmeTiaAltimeterSafetyHeight.value
        targetObject.scoreBasedSelmeTiaAltimeterSafetyHeight.name = scoreBasedSelmeTiaAltimeterSafetyHeight.name
        targetObject.scoreBasedSelmeTiaAltimeterSafetyHeight.shortDescription = scoreBasedSelmeTiaAltimeterSafetyHeight.shortDescription
        targetObject.scoreBasedSelmeTiaCurrentLevelBoottime.value = scoreBasedSelmeTiaCurrentLevelBoottime.value
        targetObject.scoreBasedSelmeTiaCurrentLevelBoottime.name = scoreBasedSelmeTiaCurrentLevelBoottime.name
        targetObject.scoreBasedSelmeTiaCurrentLevelBoottime.shortDescription = scoreBasedSelmeTiaCurrentLevelBoottime.shortDescription
        // positionPlainAverageEnabled gets the seven-field copy here as in clone, so both methods
        // leave the same set of fields equal to the source.
        targetObject.positionPlainAverageEnabled.shortDescription = positionPlainAverageEnabled.shortDescription
        targetObject.positionPlainAverageEnabled.adaptiveRangeStop = positionPlainAverageEnabled.adaptiveRangeStop
        targetObject.positionPlainAverageEnabled.value = positionPlainAverageEnabled.value
        targetObject.positionPlainAverageEnabled.adaptiveMax = positionPlainAverageEnabled.adaptiveMax
        targetObject.positionPlainAverageEnabled.adaptiveRangeStart = positionPlainAverageEnabled.adaptiveRangeStart
        targetObject.positionPlainAverageEnabled.adaptiveMin = positionPlainAverageEnabled.adaptiveMin
        targetObject.positionPlainAverageEnabled.name = positionPlainAverageEnabled.name
        targetObject.scoreBasedSelmeTiaAltimeterScoreOther.value = scoreBasedSelmeTiaAltimeterScoreOther.value
        targetObject.scoreBasedSelmeTiaAltimeterScoreOther.name = scoreBasedSelmeTiaAltimeterScoreOther.name
        targetObject.scoreBasedSelmeTiaAltimeterScoreOther.shortDescription = scoreBasedSelmeTiaAltimeterScoreOther.shortDescription
        targetObject.scoreBasedSelmeTiaAltimeterSafetyInterval.value = scoreBasedSelmeTiaAltimeterSafetyInterval.value
        targetObject.scoreBasedSelmeTiaAltimeterSafetyInterval.name = scoreBasedSelmeTiaAltimeterSafetyInterval.name
        targetObject.scoreBasedSelmeTiaAltimeterSafetyInterval.shortDescription = scoreBasedSelmeTiaAltimeterSafetyInterval.shortDescription
        targetObject.scoreBasedSelmeTiaStrongestBeaconScore.value = scoreBasedSelmeTiaStrongestBeaconScore.value
        targetObject.scoreBasedSelmeTiaStrongestBeaconScore.name = scoreBasedSelmeTiaStrongestBeaconScore.name
        targetObject.scoreBasedSelmeTiaStrongestBeaconScore.shortDescription = scoreBasedSelmeTiaStrongestBeaconScore.shortDescription
        targetObject.sensibleMovementFilterDistance.value = sensibleMovementFilterDistance.value
        targetObject.sensibleMovementFilterDistance.name = sensibleMovementFilterDistance.name
        targetObject.sensibleMovementFilterDistance.shortDescription = sensibleMovementFilterDistance.shortDescription
        targetObject.sensibleRssiFilterEnabled.value = sensibleRssiFilterEnabled.value
        targetObject.sensibleRssiFilterEnabled.name = sensibleRssiFilterEnabled.name
        targetObject.sensibleRssiFilterEnabled.shortDescription = sensibleRssiFilterEnabled.shortDescription
        // Returning targetObject rather than this lets an expression such as
        // source.copy(target).beaconTimeout.value read the freshly written value.
        return targetObject
    }

    /**
     * Boolean setting defaulting to false, so a fresh config starts with this switch off. The type
     * is inferred from the false literal, so only Boolean values can be assigned.
     */
    class BeaconBatteryScanEnabled{
        var value = false
        var name = "Scan Beacon Battery States"
        /**
         * The description is built by joining two literals with +, so the string contains an
         * embedded newline followed by the run of spaces at the start of the second literal, and
         * it keeps that break and indentation.
         */
        var shortDescription = "The SDK will scan and upload beacon battery states when\n" +
                "                the beacon scanning of the scan module is enabled."
    }

    /**
     * Int setting defaulting to 600, the largest default among the Int settings. Because the
     * literal is an Int, a fractional amount such as 600.5 cannot be assigned unless the default
     * is changed to a Double literal.
     */
    class TimeBetweenBeaconBatteryScans{
        var value = 600
        var name = "Time between Beacon Battery Scans"
        var shortDescription = "Interval at which the SDK will scan for beacon battery\n" +
                "                states."
    }

    /**
     * Int setting defaulting to 6, which is one hundredth of TimeBetweenBeaconBatteryScans'
     * default of 600. The two are stored independently and neither class checks the other's value.
     */
    class BeaconBatteryScanDuration{
        var value = 6
        var name = "Beacon Battery Scan Duration"
        var shortDescription = "Sets the duration of one beacon battery state scan."
    }

    /**
     * Boolean setting defaulting to true. It is one of six switches that start enabled, with
     * AdaptivePositioningEnabled, PositionEvolvingWeightedAverageEnabled,
     * SensibleMovementFilterEnabled, BeaconRssiSmoothingEnabled and SensibleRssiFilterEnabled.
     */
    class BeaconsFromAllLevelsEnabled{
        var value = true
        var name = "Beacons from all levels"
        var shortDescription = "Use beacons from all levels for positoning"
    }

    /**
     * Boolean setting defaulting to true. It holds only the switch: the adaptive numbers live on
     * the six settings that carry adaptiveRangeStart, adaptiveRangeStop, adaptiveMin and
     * adaptiveMax, not here.
     */
    class AdaptivePositioningEnabled{
        var value = true
        var name = "Adaptive Positioning"
        var shortDescription = "Adapt positioning to movement"
    }

    /**
     * Double setting defaulting to 5.0. It is stored separately from the PathSnappingEnabled
     * switch, which defaults to false, so in a fresh config this distance is set while that switch
     * is off.
     */
    class PathSnappingMaximumDistance{
        var value = 5.0
        var name = "Navigation Path Snapping Distance"
        var shortDescription = "Maximum distance for snapping"
    }

    /**
     * Boolean switch defaulting to true. The count that shares its name prefix is
     * PositionEvolvingWeightedAverageHistorySize, which defaults to 2.
     */
    class PositionEvolvingWeightedAverageEnabled{
        var value = true
        var name = "Evolving Weighted Average Location"
        var shortDescription = "Smooth by weighted averaging the last X locations"
    }

    class BeaconTimeout{
        var adaptiveRangeStart = 0.0
        var shortDescription = "How long is a beacon allowed not to be scanned?"
        var adaptiveRangeStop = 200.0
        /**
         * Fields here are declared in a mixed order. Kotlin initializes them top to bottom, but
         * none reads another, so the order has no effect.
         */
        var value = 10
        var adaptiveMax = 24.0
        var adaptiveMin = 10.0
        var name = "Beacon Timeout"
    }

    /**
     * Boolean switch defaulting to false. It and PathSnappingMaximumDistance are separate objects,
     * so changing one never alters the other.
     */
    class PathSnappingEnabled{
        var value = false
        var name = "Navigation Path Snapping"
        var shortDescription = "Snap the user location to nearest path, if near enough"
    }

    /**
     * Double setting defaulting to 150.0, the same default as ScoreBasedSelmeTiaTenaciousScore.
     * The two are separate objects, so changing one leaves the other at 150.0.
     */
    class ScoreBasedSelmeTiaCurrentLevelScore{
        var value = 150.0
        var name = "SC Current Level Max Score"
        var shortDescription = "Max score for current level metric"
    }

    /**
     * Double setting defaulting to 150.0. The setting that shares its name prefix,
     * ScoreBasedSelmeTiaTenaciousBoottime, defaults to 20.0.
     */
    class ScoreBasedSelmeTiaTenaciousScore{
        var value = 150.0
        var name = "SC Tenaciousness Max Score"
        var shortDescription = "Max score for tenaciousness metric"
    }

    /**
     * Boolean switch defaulting to false. The ten other ScoreBasedSelmeTia settings keep their own
     * defaults whatever this switch holds, since no setting class reads another.
     */
    class ScoreBasedSelmeTiaEnabled{
        var value = false
        var name = "Score Based Level Detection"
        var shortDescription = "Level-detection based on scores"
    }

    /**
     * Boolean switch defaulting to false. Its description text is identical to
     * SmartPositionRadius's, so the name field is the only label that tells the two apart.
     */
    class SmartPositionRadiusFilterEnabled{
        var value = false
        var name = "Smart Position Radius Filter"
        var shortDescription = "Suppress updates with less than X metre distance"
    }

    /**
     * Int setting defaulting to 4. As an Int it holds whole counts only, and nothing in this class
     * bounds it, so zero or negative values can be assigned.
     */
    class StrongestBeaconCount{
        var value = 4
        var name = "Count of strongest beacons"
        var shortDescription = "Only use the X best beacons according to RSSI"
    }

    /**
     * Boolean switch defaulting to false. Like every setting, it keeps its name and description as
     * mutable vars, so clone and copy carry label changes along with the value.
     */
    class StrengthBasedBarrierPenetrationEnabled{
        var value = false
        var name = "Strength Based Barrier Penetration"
        var shortDescription = "Prevent jumping through barriers"
    }

    /**
     * Double setting defaulting to 20.0, twice the 10.0 default of
     * ScoreBasedSelmeTiaCurrentLevelBoottime.
     */
    class ScoreBasedSelmeTiaTenaciousBoottime{
        var value = 20.0
        var name = "SC Tenaciousness Boottime"
        var shortDescription = "Time until metric reaches maximum"
    }

    /**
     * Double setting defaulting to 1.15. It holds a factor rather than a switch;
     * SensibleRssiFilterEnabled, which defaults to true, is kept as a separate object.
     */
    class SensibleRssiFilterFactor{
        var value = 1.15
        var name = "Sensible RSSI Filter Factor"
        var shortDescription = "How weak can a beacon be comp. to strongest?"
    }

    /**
     * Adaptive setting with an Int value defaulting to 5 and Double adaptive fields: range 0.0 to
     * 200.0 and bounds 5.0 to 24.0. Its range and adaptiveMax match BeaconTimeout's, but the
     * objects are independent, so editing one range does not move the other.
     */
    class BeaconRssiHistorySize{
        var adaptiveRangeStart = 0.0
        var shortDescription = "How much smoothing for beacons?"
        var adaptiveRangeStop = 200.0
        var value = 5
        var adaptiveMax = 24.0
        var adaptiveMin = 5.0
        var name = "Beacon Rssi History Size"
    }

    /**
     * Adaptive setting with an Int value of 2 and Double fields: range 0.0 to 500.0 and bounds 2.0
     * to 18.0. As with the other Int-valued adaptive settings, the default value equals
     * adaptiveMin, here 2 and 2.0.
     */
    class PositionEvolvingWeightedAverageHistorySize{
        var adaptiveRangeStart = 0.0
        var shortDescription = "Smooth by averaging the last X locations"
        var adaptiveRangeStop = 500.0
        var value = 2
        var adaptiveMax = 18.0
        var adaptiveMin = 2.0
        var name = "Evolving Weighted Average Location History Size"
    }

    /**
     * Boolean switch defaulting to false. The setting that shares its name prefix is
     * SaneBeaconDistance, whose Double default is 10.0.
     */
    class SaneBeaconDistanceFilterEnabled{
        var value = false
        var name = "Sane Beacon Distance Filter"
        var shortDescription = "Filter distance that are too far away from the rest"
    }

    /**
     * Boolean switch defaulting to false. Its description is also split over two joined literals,
     * so it carries the same embedded newline and indentation as BeaconBatteryScanEnabled's.
     */
    class RssiPowerWeightedAverageEnabled{
        var value = false
        var name = "RSSI Power Weighted Average"
        var shortDescription = "On calculation the strongest beacon gets a higher\n" +
                "                weight"
    }

    /**
     * Double setting defaulting to 100.0, equal to ScoreBasedSelmeTiaAltimeterScoreSame's default.
     */
    class ScoreBasedSelmeTiaRssiLevelScore{
        var value = 100.0
        var name = "SC RSSI Level Max Score"
        var shortDescription = "Max score for RSSI level metric"
    }

    /**
     * Boolean switch defaulting to true. Its description text is identical to
     * SensibleMovementFilterDistance's.
     */
    class SensibleMovementFilterEnabled{
        var value = true
        var name = "Sensible Movement Filter"
        var shortDescription = "Only move X metres per second"
    }

    /**
     * Int setting defaulting to 0, the only zero default among the Int settings. Its description
     * also spans two joined literals with an embedded newline.
     */
    class TimeBetweenBeaconScans{
        var value = 0
        var name = "Time between beacon-scans"
        var shortDescription = "How long should the pause take until scanning starts\n" +
                "                again?"
    }

    /**
     * Double setting defaulting to 10.0. Because the literal is 10.0, an integer assignment such
     * as value = 12 does not compile; it must be written as 12.0.
     */
    class SaneBeaconDistance{
        var value = 10.0
        var name = "Sane Beacon Distance"
        var shortDescription = "Max dist a beacon can be away from the weighted center?"
    }

    /**
     * Boolean switch defaulting to false. It is independent of
     * PositionEvolvingWeightedAverageEnabled and PositionPlainAverageEnabled, so all three can be
     * true at once in one config.
     */
    class PositionKalmanFilterEnabled{
        var value = false
        var name = "Position Kalman Filter"
        var shortDescription = "Smoothen the position with a simple filter"
    }

    /**
     * Int setting defaulting to 1. Like the other Int durations, it cannot hold fractions.
     */
    class BeaconScanDuration{
        var value = 1
        var name = "Beacon Scan Duration"
        var shortDescription = "How long should be scanned at a time?"
    }

    /**
     * Adaptive setting whose value is a Double defaulting to 2.0, so it compares with its adaptive
     * fields without conversion. Its numbers differ in shape from the other adaptive settings:
     * adaptiveMin is 0.0, adaptiveMax equals the default 2.0, and the range runs from 100.0 to
     * 1000.0 instead of starting at 0.0.
     */
    class SmartPositionRadius{
        var adaptiveMin = 0.0
        var shortDescription = "Suppress updates with less than X metre distance"
        var adaptiveRangeStop = 1000.0
        var value = 2.0
        var adaptiveMax = 2.0
        var adaptiveRangeStart = 100.0
        var name = "Smart Location Update Radius"
    }

    /**
     * Adaptive setting with an Int value of 1 and Double fields: range 0.0 to 300.0 and bounds 1.0
     * to 8.0. The spread between its bounds is 8.0 - 1.0 = 7.0, the narrowest of the Int-valued
     * adaptive settings; BeaconTimeout has 14.0, BeaconRssiHistorySize 19.0 and
     * PositionEvolvingWeightedAverageHistorySize 16.0.
     */
    class PositionPublishInterval{
        var adaptiveRangeStart = 0.0
        var shortDescription = "How many seconds between position updates?"
        var adaptiveRangeStop = 300.0
        var value = 1
        var adaptiveMax = 8.0
        var adaptiveMin = 1.0
        var name = "Position Publish Interval"
    }

    /**
     * Double setting defaulting to 100.0, one third of the 300.0 default of
     * ScoreBasedSelmeTiaAltimeterScoreOther.
     */
    class ScoreBasedSelmeTiaAltimeterScoreSame{
        var value = 100.0
        var name = "SC Altimeter Same Level"
        var shortDescription = "Max score to stay on same level"
    }

    /**
     * Boolean switch defaulting to true. BeaconRssiHistorySize, a separate adaptive setting, holds
     * the number whose name shares the BeaconRssi prefix.
     */
    class BeaconRssiSmoothingEnabled{
        var value = true
        var name = "Beacon Rssi Smoothing"
        var shortDescription = "Should a statistical filter be used for smoothing?"
    }

    /**
     * Double setting defaulting to 0.5, the smallest default among the Double settings.
     */
    class ScoreBasedSelmeTiaAltimeterSafetyHeight{
        var value = 0.5
        var name = "SC Altimeter Safety Height"
        var shortDescription = "Max altitude diff for stable levels"
    }

    /**
     * Double setting defaulting to 10.0, half the 20.0 default of
     * ScoreBasedSelmeTiaTenaciousBoottime.
     */
    class ScoreBasedSelmeTiaCurrentLevelBoottime{
        var value = 10.0
        var name = "SC Current Level Boottime"
        var shortDescription = "Time until metric has booted fully"
    }

    /**
     * Setting with the seven adaptive fields whose value is a Boolean defaulting to false. Its
     * Double fields hold a range of 400.0 to 500.0, with adaptiveMin and adaptiveMax both 0.0.
     * Because value is Boolean, comparing it with these fields requires first mapping the switch
     * to a number.
     */
    class PositionPlainAverageEnabled{
        var adaptiveMax = 0.0
        var adaptiveMin = 0.0
        var value = false
        var shortDescription = "Smooth by plain averaging the last X locations"
        var adaptiveRangeStop = 500.0
        var adaptiveRangeStart = 400.0
        var name = "Plain Average Location"
    }

    /**
     * Double setting defaulting to 300.0, the largest score default among the ScoreBasedSelmeTia
     * settings.
     */
    class ScoreBasedSelmeTiaAltimeterScoreOther{
        var value = 300.0
        var name = "SC Altimeter New Level"
        var shortDescription = "Max score for other/new levels"
    }

    /**
     * Double setting defaulting to 15.0, between the 10.0 and 20.0 defaults of the two
     * ScoreBasedSelmeTia Boottime settings.
     */
    class ScoreBasedSelmeTiaAltimeterSafetyInterval{
        var value = 15.0
        var name = "SC Altimeter Bootup time"
        var shortDescription = "Time that altitude diff need to be stable"
    }

    /**
     * Double setting defaulting to 20.0, the smallest default among the ScoreBasedSelmeTia score
     * settings, against 100.0 to 300.0 for the others.
     */
    class ScoreBasedSelmeTiaStrongestBeaconScore{
        var value = 20.0
        var name = "SC Strongest BC Max Score"
        var shortDescription = "Max score for strongest beacon metric"
    }

    /**
     * Double setting defaulting to 2.5. As a Double it accepts fractional distances, unlike the
     * Int-valued settings.
     */
    class SensibleMovementFilterDistance{
        var value = 2.5
        var name = "Sensible Movement Filter Distance"
        var shortDescription = "Only move X metres per second"
    }

    /**
     * Boolean switch defaulting to true, and the last setting class. Any setting class added after
     * it also needs a property at the top and assignment blocks in both clone and copy.
     */
    class SensibleRssiFilterEnabled{
        var value = true
        var name = "Sensible RSSI Filter"
        var shortDescription = "Filter beacons relative to the strongest one"
    }


}
