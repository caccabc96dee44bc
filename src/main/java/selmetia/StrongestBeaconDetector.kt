/*
 * Gives StrongestBeaconScore to the level whose first listed beacon reads strongest. Only the
 * first entry of each list is compared, so every list must be non-empty. A reading must exceed
 * -120 to count; a later, stronger level replaces the earlier one, while an equal reading keeps
 * the earlier level.
 */
package selmetia

import com.brinovo.android.backspin.scan.model.BeaconScanResult
import detectionparameters.LevelParameters

class StrongestBeaconDetector : SelmeTiaStrategy {

    override fun detect(parameters: LevelParameters, lastFloor: Int?, beaconLevelMapping: Map<Int, List<BeaconScanResult>>): MutableMap<Int, Double> {
        var strongestLevel:Int? = null
        var strongestBeacon = -120.0
        for ((level, beacons) in beaconLevelMapping) {
            if (strongestBeacon < beacons[0].estimatedRssi) {
                strongestBeacon = beacons[0].estimatedRssi.toDouble()
                strongestLevel = level
            }
        }
        // Only one level ever gets a score, and none when no beacon reads above -120.
        val levelScores = hashMapOf<Int, Double>()
        strongestLevel?.let { levelScores[it] = parameters.config.scoreBasedSelmeTiaStrongestBeaconScore.value }
        return levelScores
    }
}
