/*
 * Bundles every input one position calculation needs: scans, map data, config, the previous result
 * and motion state.
 */
package positioning

import com.brinovo.android.backspin.common.config.PositioningConfig
import com.brinovo.android.backspin.common.model.navigation.Level
import com.brinovo.android.backspin.common.model.navigation.Region
import com.brinovo.android.backspin.position.model.Position
import com.brinovo.android.backspin.position.model.PositionZoneFiltering
import com.brinovo.android.backspin.scan.model.BeaconScanResult

/**
 * Passed whole to the level detectors and the movement filter, so fields not read in
 * PositionCalculator itself, such as walkingCounter or relativeAltitude, may still be used there.
 */
class PositionParameters(
    val levels: List<Level>,
    val regions: List<Region>,
    val positioningConfig: PositioningConfig,
    val timestamp: Long,
    val scanResults: List<BeaconScanResult>,
    val latestPosition: Position?,
    val positionZoneFiltering: PositionZoneFiltering?,
    val isWalking: Boolean,
    val walkingCounter: Int,
    val relativeAltitude: Double?
)
