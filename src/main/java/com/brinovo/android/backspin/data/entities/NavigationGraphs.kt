/*
 * Wraps navigation graph entities with one modification stamp; Gson fills the list from the "dtos"
 * key.
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.google.gson.annotations.SerializedName

data class NavigationGraphs(
    @JvmField var modifiedAt: String = defaultModifiedAt,
    @SerializedName("dtos") @JvmField var navigationGraphs: List<NavigationGraphEntity> = emptyList()
)
