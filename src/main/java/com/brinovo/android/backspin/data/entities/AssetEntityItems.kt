/*
 * Wraps a list of items of any type; the list has no default.
 */
package com.brinovo.android.backspin.data.entities

data class AssetEntityItems<T>(
    @JvmField var dtos: List<T>
)
