/*
 * Estimates the building level from a beacon scan by summing per-level scores from several scorers
 * and then damping changes in the winner across calls. estimate groups the scan results by beacon
 * level, passes them and the last reported level to each scorer, and adds the returned scores into
 * levelScores. bestLevel picks the highest total. A different winner replaces the reported level
 * only after it wins requiredStability estimates in a row. Because this state carries from call to
 * call, calls must follow the scan order; onRelativeAltitudeToGround is only handed to
 * AltitudeScorer.
 */
package positioning

import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.scan.model.BeaconScanResult
import scanning.ScanParameters
import scoring.AltitudeScorer
import scoring.ChainedScorer
import scoring.PresenceScorer
import scoring.ProximityScorer
import scoring.Scorer
import scoring.SignalScorer

// Level value meaning that no level is known.
private const val NO_LEVEL = -1333333337

class LevelEstimator(
    private val onRelativeAltitudeToGround: () -> Unit
) {

    /**
     * Holds the summed scores of the latest estimate only; it is cleared at the start of each
     * estimate and read by bestLevel and logTopScores.
     */
    private val levelScores = mutableMapOf<Int, Double>()

    private val presenceScorer = PresenceScorer()
    private val proximityScorer = ProximityScorer()
    private val signalScorer = SignalScorer()
    /**
     * The chained scorer wraps the same proximityScorer instance that also scores on its own in
     * the list.
     */
    private val chainedScorer = ChainedScorer(proximityScorer, 1.0)
    private val altitudeScorer = AltitudeScorer(1.0, 2.5, onRelativeAltitudeToGround)

    private val scorers: List<Scorer> = listOf(
        presenceScorer, proximityScorer, signalScorer, chainedScorer, altitudeScorer
    )

    /**
     * Fed back to the scorers, and set to the stable level at the end of estimate.
     */
    private var previousLevel: Int? = null
    private var stableLevel = NO_LEVEL
    private var candidateLevel = NO_LEVEL
    private var stableCount = 0
    private val requiredStability = 2

    fun bestLevel(): Int {
        // A level needs a total above -1000 to be picked; with an empty map NO_LEVEL is returned.
        // The strict comparison keeps the first level in insertion order on ties, so with {2: 5.0,
        // 3: 5.0} the result is 2.
        var bestScore = -1000.0
        var bestLevel = NO_LEVEL

        for ((level, score) in levelScores) {
            if (bestScore < score) {
                bestScore = score
                bestLevel = level
            }
        }

        return bestLevel
    }

    fun estimate(parameters: ScanParameters): Int {

        levelScores.clear()

        // Sorting before grouping leaves each level's list ordered from strongest to weakest
        // estimated RSSI.
        val sortedResults = parameters.scanResults.sortedByDescending { it.estimatedRssi }

        val beaconsByLevel: Map<Int, List<BeaconScanResult>> =
            sortedResults.fold(mutableMapOf<Int, MutableList<BeaconScanResult>>()) { mutableMap, beaconScanResult ->
                val levelNumber = beaconScanResult.beacon.levelNumber
                mutableMap.getOrPut(levelNumber) { mutableListOf() }.add(beaconScanResult)
                return@fold mutableMap
            }

        scorers.forEach { scorer ->
            val levelScores = scorer.score(parameters,
                previousLevel,
                beaconsByLevel
            )


            // A level missing from one scorer's result simply gets nothing added from that scorer.
            levelScores.forEach { (level, score) ->
                this.levelScores[level] = (this.levelScores[level] ?: 0.0) + score
            }

            Logger.Position.d("${scorer::class.java.simpleName} has scores $levelScores")

        }

        Logger.Position.d("level scores: $levelScores")
        logTopScores()

        val bestLevel = bestLevel()

        // The first estimate has no stable level yet, so it adopts the winner at once.
        if (stableLevel == NO_LEVEL) {
            stableLevel = bestLevel
            candidateLevel = bestLevel
            return bestLevel
        }

        // A new level is only adopted once it has won requiredStability estimates in a row.
        if (candidateLevel != bestLevel) {
            // Example: with stable level 3, winners 4 then 4 give count 1 and then 2, so 4 becomes
            // stable. With winners 4, 3, 4 the count keeps resetting, and 3 stays.
            stableCount = 1
            candidateLevel = bestLevel
        } else {
            stableCount += 1
            if (stableCount >= requiredStability) {
                stableLevel = bestLevel
            }
        }

        previousLevel = stableLevel
        return stableLevel
    }

    fun estimateLevel(parameters: ScanParameters): Int? {
        // An empty scan skips scoring and returns NO_LEVEL without changing any state.
        return if (parameters.scanResults.isNotEmpty()) {
            estimate(parameters)
        } else {
            NO_LEVEL
        }
    }

    private fun logTopScores() {
        val sortedLevels = levelScores.entries.sortedByDescending { it.value }

        // Posts the top three totals, rounded to whole numbers with the level in brackets, such as
        // "12 (2)". A slot is posted as an empty string when fewer levels were scored.
        var t = if (sortedLevels.size > 0) {
            String.format("%.0f", sortedLevels[0].value) + " (" + sortedLevels[0].key.toInt() + ")"
        } else {
            ""
        }
        Logger.DebugVisualizer.post("first_level_score", t)

        t = if (sortedLevels.size > 1) {
            String.format("%.0f", sortedLevels[1].value) + " (" + sortedLevels[1].key.toInt() + ")"
        } else {
            ""
        }
        Logger.DebugVisualizer.post("second_level_score", t)

        t = if (sortedLevels.size > 2) {
            String.format("%.0f", sortedLevels[2].value) + " (" + sortedLevels[2].key.toInt() + ")"
        } else {
            ""
        }
        Logger.DebugVisualizer.post("third_level_score", t)
    }
}
