/*
 * Identifies a linked asset by its string id, empty by default.
 */
package com.brinovo.android.backspin.data.entities

data class AssetLinkEntity(
    @JvmField var id: String = ""
)
