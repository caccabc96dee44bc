/*
 * Rewards the level that the RSSI detector has kept choosing over a recent window. Each call
 * stores rssiLevelMetric.lastLevel under the current timestamp, so it reflects the latest
 * RssiLevelDetector.detect call made before this one. Entries older than 0.99 of the boot time are
 * dropped. The remaining entries are weighted 1.5^(age fraction), so newer ones count most, then
 * summed per level and normalised against meanLimit.
 */
package selmetia

import com.brinovo.android.backspin.scan.model.BeaconScanResult
import detectionparameters.LevelParameters
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow

class TenaciousLevelDetector(private val rssiLevelMetric: RssiLevelDetector, private val positionPlaybackSpeed: Double) : SelmeTiaStrategy {

    private val levelUsageTable = mutableMapOf<Long, Int>()

    override fun detect(parameters: LevelParameters, lastFloor: Int?, beaconLevelMapping: Map<Int, List<BeaconScanResult>>): MutableMap<Int, Double> {
        val currentLevel = rssiLevelMetric.lastLevel
        val newTime = parameters.timestamp
        val boottime = parameters.config.scoreBasedSelmeTiaTenaciousBoottime.value / positionPlaybackSpeed
        var oldestTime = newTime
        val levelUsageTableTimeIndex = levelUsageTable.keys.toList()
        // Drop entries older than the boot time window and find the oldest remaining one
        for (time in levelUsageTableTimeIndex) {
            if (time < newTime - boottime * 0.99) {
                levelUsageTable.remove(time)
                continue
            }
            if (time < oldestTime) {
                oldestTime = time
            }
        }
        // Until the RSSI detector picks a level, its sentinel value is stored and scored like a
        // level.
        levelUsageTable[newTime] = currentLevel

        val levelMeans = mutableMapOf<Int, Double>()
        var meanLimit = 0.0
        var timeReference = 0.0
        while (timeReference <= boottime) {
            meanLimit += (boottime - timeReference).pow(1.6)
            timeReference += 1 / positionPlaybackSpeed
        }
        for ((time, level) in levelUsageTable) {
            val value = (time - oldestTime).toDouble() / boottime
            val levelValue = (levelMeans[level] ?: 0.0) + (1.5).pow(value)
            levelMeans[level] = levelValue
            meanLimit = max(meanLimit, levelValue)
        }

        val levelScores = mutableMapOf<Int, Double>()
        for ((level, sum) in levelMeans) {
            val computedValue = sum / meanLimit * 15.0
            // Maps a normalised sum of 0 to about 0.05, 5 to 0.5, and 15, where the sum reaches
            // meanLimit, to about 0.998.
            val score = 1.0 / (exp(3.0 - computedValue * 0.6) + 1.0)
            levelScores[level] = score * parameters.config.scoreBasedSelmeTiaTenaciousScore.value
        }

        return levelScores
    }
}
