/*
 * Scores floors from the altitude relative to the current floor's ground, after a settling phase.
 * While in bootup, detect records altitude samples and checkBootup decides when they are steady. A
 * floor change restarts bootup, and checkBootup calls onRelativeAltitudeToGround when bootup
 * starts and again when it ends. Once settled, the current floor's score falls as the altitude
 * grows. Past the safety height, the other levels are scored by how many level heights the
 * altitude spans, and each result is merged with the previous one by carryOver.
 */
package selmetia

import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.scan.model.BeaconScanResult
import detectionparameters.LevelParameters
import kotlin.math.absoluteValue
import kotlin.math.exp

class AltimeterLevelDetector(private val positionPlaybackSpeed: Double, val barometerDefaultLevelHeight: Double, private val onRelativeAltitudeToGround: () -> Unit) : SelmeTiaStrategy {

    var scoresByFloor = mutableMapOf<Int, Double>()
        private set
    private var state = BootupState.bootup
    private var bootupStartTime: Long? = null
    private val altitudeSamples = mutableMapOf<Long, Double>()
    private var lastFloor: Int? = null

    override fun detect(parameters: LevelParameters, lastFloor: Int?, beaconLevelMapping: Map<Int, List<BeaconScanResult>>): MutableMap<Int, Double> {
        val priorScores = this.scoresByFloor
        scoresByFloor = mutableMapOf()
        if (hasRelativeAltitude(parameters)) {
            val altitude = parameters.relativeAltitude ?: 0.0
            if (state == BootupState.bootup) altitudeSamples[parameters.timestamp] = altitude
            // Without a known floor, samples accumulate but bootup never advances and only
            // carried-over scores come back.
            if (lastFloor != null) {
                // A floor change restarts the altimeter bootup
                if (lastFloor != (this.lastFloor ?: -1333333337)) {
                    this.state = BootupState.bootup
                    this.bootupStartTime = null
                }
                this.lastFloor = lastFloor
                if (state == BootupState.bootup) {
                    // Even if checkBootup ends bootup here, scoring starts with the next call.
                    checkBootup(parameters)
                    carryOver(priorScores)
                    return scoresByFloor
                }
                // Full ScoreSame at altitude 0, about 37% of it at altitude 1 and about 2% at
                // altitude 2.
                val baseFloorScore = parameters.config.scoreBasedSelmeTiaAltimeterScoreSame.value / exp(altitude * altitude)
                scoresByFloor[lastFloor] = baseFloorScore

                if ((altitude).absoluteValue > parameters.config.scoreBasedSelmeTiaAltimeterSafetyHeight.value) {
                    for (level in parameters.levels) {
                        if (level.levelNumber != lastFloor) {
                            // With a level height of 3 and altitude 6, the level above gets 2 ×
                            // ScoreOther, the level two above 1 × and the level below -2 ×.
                            val levelScore = (altitude / (barometerDefaultLevelHeight * (level.levelNumber - lastFloor))) * parameters.config.scoreBasedSelmeTiaAltimeterScoreOther.value
                            scoresByFloor[level.levelNumber] = levelScore
                        }
                    }
                }
            }
        }
        carryOver(priorScores)
        return scoresByFloor
    }

    private fun hasRelativeAltitude(parameters: LevelParameters): Boolean {
        return parameters.relativeAltitude != null
    }

    private fun checkBootup(parameters: LevelParameters) {
        val bootupStartTime = this.bootupStartTime
        if (bootupStartTime == null) {
            this.bootupStartTime = parameters.timestamp
            // Samples taken so far are relative to the old ground.
            altitudeSamples.clear()
            onRelativeAltitudeToGround()
            Logger.Position.d("START ALTIMETER BOOTUP")
            return
        }
        val timestamp = parameters.timestamp
        val interval = parameters.config.scoreBasedSelmeTiaAltimeterSafetyInterval.value / positionPlaybackSpeed
        // The interval is scaled by playback speed: an interval of 3000 at speed 2.0 waits 1500
        // units. If the deviation is too large, bootup continues and each later call rechecks the
        // window ending at its own timestamp.
        if (timestamp - bootupStartTime >= interval) {
            // Largest deviation of the altitudes recorded in the last interval from the first of them
            altitudeSamples.keys.removeAll { it < timestamp - interval }
            var previousAltitude: Double? = null
            var absoluteDiffSum = 0.0
            for ((_, altitude) in altitudeSamples) {
                if (previousAltitude == null) {
                    previousAltitude = altitude
                    continue
                }
                val diff = (previousAltitude - altitude).absoluteValue
                absoluteDiffSum = maxOf(absoluteDiffSum, diff)
            }
            // Bootup ends once the altitudes of a whole interval stay within the safety height.
            if (absoluteDiffSum <= parameters.config.scoreBasedSelmeTiaAltimeterSafetyHeight.value) {
                this.state = BootupState.default
                onRelativeAltitudeToGround()
                Logger.DebugVisualizer.post("altimeter_stable", "true")
                Logger.Position.d("FINISHED ALTIMETER BOOTUP")
            }
        }
    }

    // Blends prior scores into the new ones where the prior score is stronger
    private fun carryOver(priorScores: MutableMap<Int, Double>) {
        // Compares magnitudes: a prior -5 against a new 2 gives 2 × 0.3 + (-5) × 0.7 = -2.9, and a
        // level absent from the new scores decays to 70% on each call.
        for ((priorLevel, priorValue) in priorScores) {
            val newValue = scoresByFloor[priorLevel] ?: 0.0
            if (newValue.absoluteValue < priorValue.absoluteValue) {
                scoresByFloor[priorLevel] = newValue * 0.3 + priorValue * 0.7
            }
        }
    }


}
