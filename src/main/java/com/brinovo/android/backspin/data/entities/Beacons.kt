/*
 * Wraps a batch of beacons with one modification timestamp; Gson reads the list from the JSON key
 * "dtos".
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.google.gson.annotations.SerializedName

data class Beacons(
    var modifiedAt: String = defaultModifiedAt,
    @SerializedName("dtos")
    var beacons: List<BeaconEntity> = emptyList()
)
