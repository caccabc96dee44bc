/*
 * Mutable asset record where every property has a default, position stays null when absent, and
 * custom fields start as an empty map.
 */
package com.brinovo.android.backspin.data.entities

data class AssetEntity(
    @JvmField var id: String = "",
    @JvmField var modifiedAt: String = "",
    @JvmField var rootVenueId: Int = 0,
    @JvmField var externalId: String = "",
    @JvmField var name: String = "",
    @JvmField var position: AssetPositionEntity? = null,
    @JvmField var customFields: HashMap<String, String> = HashMap()
)
