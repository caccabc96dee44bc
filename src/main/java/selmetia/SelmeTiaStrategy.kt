/*
 * Common contract for level scorers: each call maps level numbers to scores.
 */
package selmetia

import com.brinovo.android.backspin.scan.model.BeaconScanResult
import detectionparameters.LevelParameters

interface SelmeTiaStrategy {
    fun detect(parameters: LevelParameters, lastFloor:Int?, beaconLevelMapping: Map<Int,List<BeaconScanResult>>):MutableMap<Int,Double>
}
