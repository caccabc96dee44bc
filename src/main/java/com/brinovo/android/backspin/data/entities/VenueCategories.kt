/*
 * Holds venue categories that Gson reads from the JSON key "dtos".
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.google.gson.annotations.SerializedName

/**
 * modifiedAt starts from the shared defaultModifiedAt value, and the list starts empty.
 */
data class VenueCategories(
        var modifiedAt: String = defaultModifiedAt,
        @SerializedName("dtos")
        var venueCategories: List<VenueCategoryEntity> = emptyList()
)
