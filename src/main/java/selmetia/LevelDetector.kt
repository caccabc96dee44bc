package selmetia

import com.brinovo.android.backspin.scan.model.BeaconScanResult
import detectionparameters.LevelParameters
import positioning.PositionParameters

/**
 * Maps the navigation beacons of a calculation to their levels, strongest first within a level.
 */
fun PositionParameters.beaconLevelMapping(): Map<Int, List<BeaconScanResult>> =
    scanResults.filter { it.beacon.isNavigation }
        .sortedByDescending { it.estimatedRssi }
        .groupBy { it.beacon.levelNumber }

fun PositionParameters.levelParameters() = LevelParameters(positioningConfig, timestamp, relativeAltitude, levels)

/**
 * The plain level choice: the level that the RSSI detector settles on.
 */
class LevelDetector {
    private val rssiLevelDetector = RssiLevelDetector()
    private var lastLevel: Int? = null

    fun detect(parameters: PositionParameters): Int {
        rssiLevelDetector.detect(parameters.levelParameters(), lastLevel, parameters.beaconLevelMapping())
        lastLevel = rssiLevelDetector.lastLevel
        return rssiLevelDetector.lastLevel
    }
}
