/*
 * Scores levels by their beacons' signal strength and keeps the level with the best value in
 * lastLevel. Levels are grouped by how many readings they report, and only the group with the most
 * readings is scored. For three readings, the mean is adjusted by its spread. A level's score
 * falls with its squared distance from the best value, and previous scores decay into the new
 * ones.
 */
package selmetia

import com.brinovo.android.backspin.scan.model.BeaconScanResult
import detectionparameters.LevelParameters
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class RssiLevelDetector : SelmeTiaStrategy {

    // Sentinel value: no level detected yet
    var lastLevel = -1333333337
        private set
    private var levelScores = mutableMapOf<Int, Double>()

    override fun detect(parameters: LevelParameters, lastFloor: Int?, beaconLevelMapping: Map<Int, List<BeaconScanResult>>): MutableMap<Int, Double> {
        var currentLevel = lastLevel
        val rssiLevels = mutableMapOf<Int, Double>()
        val rssiLevelsV2 = mutableMapOf<Int, Double>()
        val rssiLevelsV3 = mutableMapOf<Int, Double>()

        for ((level, beacons) in beaconLevelMapping) {
            // Only the first entries of each list are read, so each list must hold at least one
            // beacon, and a level with more than three beacons keeps only three readings.
            if (beacons.size > 2) {
                var sum = 0.0f
                for (i in 0..2) {
                    sum += beacons[i].estimatedRssi.toFloat()
                }
                val mean = sum.toDouble() / 3.0
                rssiLevelsV3[level] = mean
                continue
            }
            if (beacons.size > 1) {
                var sum = 0.0
                for (i in 0..1) {
                    sum += beacons[i].estimatedRssi
                }
                val mean = sum / 2.0
                rssiLevelsV2[level] = mean
                continue
            }
            rssiLevels[level] = beacons[0].estimatedRssi.toDouble()
        }

        val usedLevels:MutableMap<Int, Double>
        val sampleSize:Int
        when {
            // Only the richest group is used: if level 1 has three beacons and level 2 has two,
            // level 2 gets no new score on this call.
            rssiLevelsV3.size > 0 -> {
                sampleSize = 3
                usedLevels = rssiLevelsV3
            }
            rssiLevelsV2.size > 0 -> {
                sampleSize = 2
                usedLevels = rssiLevelsV2
            }
            else -> {
                sampleSize = 1
                usedLevels = rssiLevels
            }
        }

        if (sampleSize == 3) {
            val variances = mutableMapOf<Int, Double>()
            for ((level, rssiLevel) in usedLevels) {
                var variance = 0.0
                for (i in 0 until sampleSize) {
                    variance += (beaconLevelMapping[level]!![i].estimatedRssi - rssiLevel).pow(2.0)
                }
                variances[level] = variance / sampleSize
            }

            for ((level, variance) in variances) {
                val rssiLevelSquared = usedLevels[level]!!
                // A mean of -70 with variance 0 stays -70; with variance 100 it becomes -sqrt(70⁴
                // / 5000) ≈ -69.3.
                var bayesianConfidence = -sqrt(rssiLevelSquared.pow(4.0) / (rssiLevelSquared.pow(2.0) + variance))
                usedLevels[level] = bayesianConfidence
            }
        }

        val oldScores = levelScores
        levelScores = mutableMapOf()
        if (usedLevels.isNotEmpty()) {

            val distanceFromBest = -120.0
            var distanceFromBest1 = distanceFromBest
            // A single level is taken as best whatever its value. Among several levels, only
            // values above -120 can win, and ties keep the first level in iteration order. If none
            // beats -120, lastLevel stays unchanged and -120 serves as the best.
            when {
                usedLevels.size == 1 -> {
                    currentLevel = usedLevels.keys.first()
                    distanceFromBest1 = usedLevels[currentLevel]!!
                }
                else -> {
                    for ((key, value) in usedLevels) {
                        if (distanceFromBest1 < value) {
                            distanceFromBest1 = value
                            currentLevel = key
                        }
                    }
                }
            }

            for ((level, value) in usedLevels) {
                // With a best of -60, a level at -65 scores RssiLevelScore - 25, and levels
                // farther than sqrt(RssiLevelScore) from the best get 0.
                levelScores[level] = max(0.0, parameters.config.scoreBasedSelmeTiaRssiLevelScore.value - (distanceFromBest1 - value).pow(2.0))
            }
        }

        // This is a signed comparison, so a level with a prior score of 10 and no new score gets
        // 7.
        for ((priorLevel, priorValue) in oldScores) {
            val newValue = levelScores[priorLevel] ?: 0.0
            if (newValue < priorValue) {
                levelScores[priorLevel] = newValue * 0.3 + priorValue * 0.7
            }
        }

        lastLevel = currentLevel
        return levelScores
    }
}
