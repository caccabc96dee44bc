package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.getDefaultModifiedAt
import com.google.gson.annotations.SerializedName

/**
 * Gson reads the offer list from the "dtos" key; absent fields keep their defaults.
 */
internal data class VenueOffers(
        var modifiedAt: String = getDefaultModifiedAt(),
        @SerializedName("dtos") var venueOffers: List<VenueOfferEntity> = emptyList()
)
