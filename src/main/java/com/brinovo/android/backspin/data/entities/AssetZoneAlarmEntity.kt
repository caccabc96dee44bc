package com.brinovo.android.backspin.data.entities

/**
 * Entity for an alarm set on an asset for a list of zones
 */
data class AssetZoneAlarmEntity(
    @JvmField var id: Int = 0,
    @JvmField var modifiedAt: String = "",
    @JvmField var assetId: String = "",
    @JvmField var rootVenueId: Int = 0,
    @JvmField var active: Boolean = false,
    @JvmField var trigger: String = "",
    @JvmField var zones: List<AssetLinkEntity> = emptyList())
