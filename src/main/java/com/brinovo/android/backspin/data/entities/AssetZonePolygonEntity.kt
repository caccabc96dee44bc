package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.model.position.LatLng

/**
 * Entity for a polygon of a zone where an asset can be located
 */
data class AssetZonePolygonEntity(
        @JvmField var levelNumber: Int = 0,
        @JvmField var corners: List<LatLng> = emptyList()
)
