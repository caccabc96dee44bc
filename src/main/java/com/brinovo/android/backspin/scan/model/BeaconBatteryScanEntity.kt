/*
 * Gson-mapped battery reading of one beacon, identified by uuid, major and minor; every field has
 * a default, so a no-arg constructor exists.
 */
package com.brinovo.android.backspin.scan.model

import com.google.gson.annotations.SerializedName

class BeaconBatteryScanEntity (
    @SerializedName("uuid")
    var uuid: String = "",

    @SerializedName("major")
    var major: Int = 0,

    @SerializedName("minor")
    var minor: Int = 0,

    @SerializedName("charge")
    var charge: Int? = null,

    @SerializedName("utcTS")
    var utcTS: Long = -1
)
