package selmetia

import com.brinovo.android.backspin.common.config.GlobalConfig
import positioning.PositionParameters

/**
 * The score based level choice: every strategy scores the levels, the scores are added up and the
 * level with the highest sum wins. The RSSI detector runs first, because the tenacious detector
 * reads its latest level.
 */
class ScoreLevelDetector(onRelativeAltitudeToGround: () -> Unit) {
    private val rssiLevelDetector = RssiLevelDetector()
    private val strategies: List<SelmeTiaStrategy> = listOf(
        rssiLevelDetector,
        StrongestBeaconDetector(),
        CurrentLevelDetector(),
        TenaciousLevelDetector(rssiLevelDetector, 1.0),
        AltimeterLevelDetector(1.0, GlobalConfig().levelHeight.value, onRelativeAltitudeToGround)
    )
    private var lastLevel: Int? = null

    fun detect(parameters: PositionParameters): Int {
        val levelParameters = parameters.levelParameters()
        val mapping = parameters.beaconLevelMapping()
        val scores = mutableMapOf<Int, Double>()
        for (strategy in strategies) {
            for ((level, score) in strategy.detect(levelParameters, lastLevel, mapping)) {
                scores[level] = (scores[level] ?: 0.0) + score
            }
        }
        val level = scores.maxByOrNull { it.value }?.key ?: lastLevel ?: rssiLevelDetector.lastLevel
        lastLevel = level
        return level
    }
}
