package com.brinovo.android.backspin.data.entities

/**
 * Entity for an alert raised for an asset and a list of zones, with the asset's position
 */
data class AssetZoneAlertEntity(
    @JvmField var modifiedAt: String = "",
    @JvmField var rootVenueId: Int = 0,
    @JvmField var assetId: String = "",
    @JvmField var trigger: String = "",
    @JvmField var timestamp: String = "",
    @JvmField var position: AssetPositionEntity = AssetPositionEntity(),
    @JvmField var zones: List<AssetLinkEntity> = emptyList())
