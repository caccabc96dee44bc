package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.getDefaultModifiedAt
import com.google.gson.annotations.SerializedName

/**
 * As in VenueOffers, the venue list is read from the "dtos" key.
 */
internal data class Venues(
        var modifiedAt: String = getDefaultModifiedAt(),
        @SerializedName("dtos") var venues: List<VenueEntity> = emptyList()
)
