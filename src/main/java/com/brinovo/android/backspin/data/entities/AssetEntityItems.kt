package com.brinovo.android.backspin.data.entities

/**
 * dtos has no default, so no no-argument constructor is generated.
 */
internal data class AssetEntityItems<T>(
    @JvmField var dtos: List<T>
)
