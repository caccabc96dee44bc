/*
 * Describes one venue location on a numbered level, outlined by a GeoPoint polygon, with
 * TypedGeoPoint values and an indoor flag.
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * Equality compares polygon and typedGeoPoints by list contents.
 */
data class VenueLocationEntity(
        @JvmField var id: Int = 0,
        @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        @JvmField var levelNumber: Int = 0,
        @JvmField var polygon: List<GeoPoint> = emptyList(),
        @JvmField var indoor: Boolean = false,
        @JvmField var description: String = "",
        @JvmField var name: String = "",
        @JvmField var typedGeoPoints: List<TypedGeoPoint> = emptyList()
)
