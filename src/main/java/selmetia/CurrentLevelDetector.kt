package selmetia

import com.brinovo.android.backspin.scan.model.BeaconScanResult
import detectionparameters.LevelParameters
import kotlin.math.exp

class CurrentLevelDetector : SelmeTiaStrategy {

    private var startTime: Long? = null
    private var lastFloor:Int? = null

    override fun detect(parameters: LevelParameters, lastFloor: Int?, beaconLevelMapping: Map<Int, List<BeaconScanResult>>): MutableMap<Int, Double> {
        // Restarts the timer whenever the floor changes, including a change to or from null.
        if(startTime == null || lastFloor != this.lastFloor) {
            startTime = parameters.timestamp
        }
        val levelScores = mutableMapOf<Int, Double>()
        this.lastFloor = lastFloor
        if(lastFloor != null) {
            val startTime = this.startTime
            // Elapsed time is counted in tenths of the boot time using Long division,
            // e.g. 2500 ms of a 10000 boot time gives 2 and a score factor of about 0.14.
            val time = ((parameters.timestamp - startTime!!) / (parameters.config.scoreBasedSelmeTiaCurrentLevelBoottime.value.toLong() / 10)).toDouble()
            val score = 1.0 / (exp(3.0 - time * 0.6) + 1.0)
            levelScores[lastFloor] = score * parameters.config.scoreBasedSelmeTiaCurrentLevelScore.value
        }

        return levelScores
    }
}
