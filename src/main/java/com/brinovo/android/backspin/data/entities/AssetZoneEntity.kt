package com.brinovo.android.backspin.data.entities

/**
 * Entity for a zone where an asset can be located
 */
data class AssetZoneEntity(
    @JvmField var id: String = "",
    @JvmField var modifiedAt: String = "",
    @JvmField var rootVenueId: Int = 0,
    @JvmField var name: String = "",
    @JvmField var polygons: List<AssetZonePolygonEntity> = emptyList())
