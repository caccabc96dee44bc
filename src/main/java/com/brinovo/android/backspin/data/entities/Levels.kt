/*
 * Wraps a list of levels with a timestamp; Gson reads the list from the JSON key "dtos".
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.google.gson.annotations.SerializedName

data class Levels(
        var modifiedAt: String = defaultModifiedAt,
        @SerializedName("dtos")
        var levels: List<LevelEntity> = listOf()
)
