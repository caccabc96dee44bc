/*
 * Turns one batch of beacon scan results into an indoor position through a fixed chain of stages:
 * beacon filtering, floor detection, an averaged first estimate, then optional smoothing,
 * movement, radius, barrier and path-snapping corrections, and finally a movement direction and a
 * publish decision. Each optional stage is switched by a flag in the positioning config carried in
 * PositionParameters, and a disabled stage passes its input through unchanged. The stage objects
 * are fields reused across calls, so any history they keep carries from one calculate call to the
 * next. Null is returned when filtering leaves no beacons or when the position is not due for
 * publishing.
 */
package positioning

import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.position.IndoorLocation
import com.brinovo.android.backspin.position.model.Position

import calsator.PositionPublishFilter
import draralia.AverageCalculator
import draralia.WeightedCalculator
import garreza.filterByRssi
import garreza.filterSaneBeacons
import garreza.limitToStrongest
import movement.MovementTracker
import position.SmartPositionFilter
import positionfilter.DistanceFilter
import selmetia.LevelDetector
import selmetia.ScoreLevelDetector
import smoothing.PositionSmoother
import thrall.PositionFilter

/**
 * Calculates a position, if there are currently available beacon scans from
 * which the current position can be estimated. Returns null if no position
 * can be estimated.
 */
class PositionCalculator(
    private val onRelativeAltitudeToGround: () -> Unit,
    private val snapToPathFunction: (IndoorLocation) -> IndoorLocation
) {
    /**
     * The two floor detectors are alternatives: only the one selected by scoreBasedSelmeTiaEnabled
     * is called on each run, and only the score-based one receives onRelativeAltitudeToGround.
     */
    private val levelDetector = LevelDetector()
    private val scoreLevelDetector = ScoreLevelDetector(onRelativeAltitudeToGround)
    private val plainAverager = AverageCalculator()
    private val averager = WeightedCalculator()
    private val evolvingAverager = PositionSmoother()
    private val movementFilter = DistanceFilter()
    private val publishCounter = PositionPublishFilter()
    private val radiusFilter = SmartPositionFilter()
    private val barrierCheck = PositionFilter()
    private val directionCalculator = MovementTracker()

    fun calculate(parameters: PositionParameters): Position? {
        // skip position calculation if no navigation beacons are in the scan
        Logger.Position.d("starting calculation with ${parameters.scanResults.size} scan results")
        // Only navigation beacons count; with none left, null is returned before floor detection
        // runs.
        var scanResults = parameters.scanResults.filter { it.beacon.isNavigation }
        if (scanResults.isEmpty()) {
            Logger.Position.d("no beacons for calculation remain after filtering ")
            return null
        }

        // Kept as var because an accepted path snap replaces it with the snapped location's level.
        var level = if (parameters.positioningConfig.scoreBasedSelmeTiaEnabled.value) {
            scoreLevelDetector.detect(parameters)
        } else {
            levelDetector.detect(parameters)
        }
        Logger.Position.d("detected floor: $level")

        // Filter beacons to zone defined by latest detected position.
        parameters.positionZoneFiltering?.let { zoneFilter ->
            val detectedBeacons = zoneFilter.filter(
                latestPosition = parameters.latestPosition,
                beaconScanData = scanResults,
                strongestBeaconCount = parameters.positioningConfig.strongestBeaconCount.value
            )
            // A null result from the zone filter means no restriction, so the previous list is
            // kept; an empty list is caught by the check below.
            if (detectedBeacons != null) {
                scanResults = detectedBeacons
            }
        }
        if (scanResults.isEmpty()) {
            Logger.Position.d("no beacons for calculation remain after position zone filtering")
            return null
        }

        // compute position
        scanResults = limitToStrongest(scanResults, parameters.positioningConfig.strongestBeaconCount.value)
        Logger.Position.d("use ${scanResults.size} strongest beacons")

        if (parameters.positioningConfig.saneBeaconDistanceFilterEnabled.value) {
            scanResults =
                    filterSaneBeacons(
                        scanResults = scanResults,
                        strongestBeaconCount = parameters.positioningConfig.strongestBeaconCount.value,
                        saneBeaconDistance = parameters.positioningConfig.saneBeaconDistance.value
                    )
            Logger.Position.d("after sane beacon filter ${scanResults.size} beacons remain")
        }

        // Each optional filter can empty the list, so the emptiness check repeats after it.
        if (scanResults.isEmpty()) {
            Logger.Position.d("no beacons for calculation remain after sane beacon distance filter")
            return null
        }

        if (parameters.positioningConfig.sensibleRssiFilterEnabled.value) {
            scanResults = filterByRssi(scanResults, parameters.positioningConfig.sensibleRssiFilterFactor.value)
            Logger.Position.d("after sensible rssi filter ${scanResults.size} beacons remain")
        }

        if (scanResults.isEmpty()) {
            Logger.Position.d("no beacons for calculation remain after sensible rssi filter")
            return null
        }

        // first step: position calculation, optionally select between averages and weighted averaging
        val averageModel = if (parameters.positioningConfig.positionPlainAverageEnabled.value) {
            plainAverager.calculate(scanResults)
        } else {
            averager.calculate(scanResults)
        }
        Logger.Position.d("first position estimation: $averageModel")

        // second step : evolving averaging of the last n values
        val evolvedModel = if (parameters.positioningConfig.positionEvolvingWeightedAverageEnabled.value) {
            evolvingAverager.smooth(
                parameters.timestamp,
                averageModel,
                parameters.positioningConfig.positionEvolvingWeightedAverageHistorySize.value
            ).also {
                Logger.Position.d("after evolving averaging the position changed to $it")
            }
        } else {
            averageModel
        }

        val filteredModel = if (parameters.positioningConfig.sensibleMovementFilterEnabled.value) {
            // Receives the whole parameters object, so besides the estimate it has access to
            // fields such as latestPosition or isWalking.
            movementFilter.filter(parameters, evolvedModel).also {
                Logger.Position.d("after sensible movement distance filter the position changed to $it")
            }
        } else {
            evolvedModel
        }

        val radiusModel = if (parameters.positioningConfig.smartPositionRadiusFilterEnabled.value) {
            radiusFilter.filter(filteredModel, parameters.positioningConfig.smartPositionRadius.value).also {
                Logger.Position.d("after smart position radius position changed to $it")
            }
        } else {
            filteredModel
        }

        val barrierAsHardWallModel = if (parameters.positioningConfig.strengthBasedBarrierPenetrationEnabled.value) {
            // Uses the regions and the floor detected earlier, not a level from any later stage.
            barrierCheck.filter(parameters.regions, radiusModel, level).also {
                Logger.Position.d("after strength based barrier check the position changed to $it")
            }
        } else {
            radiusModel
        }

        // The snapped point is taken only if it lies within pathSnappingMaximumDistance of the
        // unsnapped estimate, and only then are both its position and its level adopted; e.g. with
        // a maximum of 3, a snap 2 away is used, while one 5 away leaves the estimate and the
        // detected floor unchanged.
        val snappedModel = if (parameters.positioningConfig.pathSnappingEnabled.value) {
            val oldPosition = barrierAsHardWallModel
            val snappedLocation = snapToPathFunction.invoke(IndoorLocation(oldPosition, level))
            val distance = snappedLocation.getDistanceTo(oldPosition, level)
            if (distance <= parameters.positioningConfig.pathSnappingMaximumDistance.value) {
                level = snappedLocation.level
                snappedLocation.latLng
            } else {
                oldPosition
            }
        } else barrierAsHardWallModel

        Logger.Position.d("after path snapping the position changed to $snappedModel")

        // The direction tracker is updated on every run that gets this far, whether or not the
        // position is published.
        val movementDirection =
            directionCalculator.update(parameters.timestamp, snappedModel, parameters.isWalking)
        Logger.Position.d("movement direction: $movementDirection°")

        // The decision is made on the final snapped location and level with the configured
        // interval; when it is false the estimate is dropped, not queued.
        val publish = publishCounter.shouldPublish(
            IndoorLocation(snappedModel, level),
            parameters.positioningConfig.positionPublishInterval.value)
        val duration = parameters.timestamp.timeDistance()
        Logger.Position.i("position calculated in (${duration}ms): $snappedModel, level=$level, direction:$movementDirection")

        return if (publish) {
            val calculatedPosition = Position(
                snappedModel.latitude,
                snappedModel.longitude,
                level.toInt(),
                parameters.timestamp,
                0.0,
                movementDirection
            )

            // When zone filtering is configured it has the last word on the result; if its filter
            // returns null, the unfiltered position is returned instead.
            parameters.positionZoneFiltering?.filter(calculatedPosition) ?: calculatedPosition
        } else {
             Logger.Position.d("publish counter not reached - do not publish the calculated position")
            null
        }
    }
}
