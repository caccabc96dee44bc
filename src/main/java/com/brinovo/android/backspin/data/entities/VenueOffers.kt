/*
 * Pairs a modifiedAt stamp with offers that Gson maps from the JSON key "dtos".
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.google.gson.annotations.SerializedName

data class VenueOffers(
        var modifiedAt: String = defaultModifiedAt,
        @SerializedName("dtos") var venueOffers: List<VenueOfferEntity> = emptyList()
)
