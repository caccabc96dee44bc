/*
 * Pairs a modifiedAt stamp with venue entities that Gson maps from the JSON key "dtos".
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.google.gson.annotations.SerializedName

data class Venues(
        var modifiedAt: String = defaultModifiedAt,
        @SerializedName("dtos") var venues: List<VenueEntity> = emptyList()
)
