/*
 * Holds a list of venues and a modification stamp; Gson reads the list from the JSON key "dtos".
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Without values, modifiedAt is the formatted epoch and the list is empty.
 */
data class RootVenues(
        var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        @SerializedName("dtos")
        var rootVenues : List<RootVenueEntity> = emptyList()
)
