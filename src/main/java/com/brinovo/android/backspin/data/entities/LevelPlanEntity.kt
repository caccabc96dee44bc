package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * The bounds are two corners as separate coordinates, not GeoPoint values. modifiedAt defaults to
 * the epoch, and the zoom range defaults to 0..0.
 */
data class LevelPlanEntity(
        var id: Int = 0,
        var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        var scopeId: Int = 0,
        var rotationInDegrees: Double = 0.0,
        var northEastLongitude: Double = 0.0,
        var northEastLatitude: Double = 0.0,
        var southWestLongitude: Double = 0.0,
        var southWestLatitude: Double = 0.0,
        var relativeImageUrl: String = "",
        var relativeTilesUrl: String = "",
        var tilesZoomRangeMin: Int = 0,
        var tilesZoomRangeMax: Int = 0
)
