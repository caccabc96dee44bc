/*
 * Records one asset's reported position, with its level, accuracy, timestamp and linked zones.
 */
package com.brinovo.android.backspin.data.entities

data class AssetPositionEntity(
    @JvmField var objectId: String = "",
    @JvmField var objectType: String = "",
    @JvmField var latitude: Double = 0.0,
    @JvmField var longitude: Double = 0.0,
    @JvmField var levelNumber: Int = 0,
    @JvmField var accuracy: Double = 0.0,
    @JvmField var timestamp: String = "",
    @JvmField var zones: List<AssetLinkEntity> = emptyList())
