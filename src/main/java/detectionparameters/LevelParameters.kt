package detectionparameters

import com.brinovo.android.backspin.common.config.PositioningConfig
import com.brinovo.android.backspin.common.model.navigation.Level

/**
 * What the level detection strategies read of one position calculation.
 */
class LevelParameters(
    val config: PositioningConfig,
    val timestamp: Long,
    val relativeAltitude: Double?,
    val levels: List<Level>
)
