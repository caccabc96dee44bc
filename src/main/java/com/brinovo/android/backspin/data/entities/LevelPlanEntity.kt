/*
 * Places a level's plan on a map: a rotation, a bounding box given by north-east and south-west
 * corners, and relative image and tile URLs with a zoom range.
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

data class LevelPlanEntity(
        @JvmField var id: Int = 0,
        @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        @JvmField var scopeId: Int = 0,
        @JvmField var rotationInDegrees: Double = 0.0,
        @JvmField var northEastLongitude: Double = 0.0,
        @JvmField var northEastLatitude: Double = 0.0,
        @JvmField var southWestLongitude: Double = 0.0,
        @JvmField var southWestLatitude: Double = 0.0,
        @JvmField var relativeImageUrl: String = "",
        @JvmField var relativeTilesUrl: String = "",
        @JvmField var tilesZoomRangeMin: Int = 0,
        @JvmField var tilesZoomRangeMax: Int = 0
)
