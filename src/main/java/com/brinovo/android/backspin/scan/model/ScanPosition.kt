/*
 * Immutable Gson-mapped position with a level number; its JSON keys equal the property names.
 */
package com.brinovo.android.backspin.scan.model

import com.google.gson.annotations.SerializedName

class ScanPosition(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("timestamp") val timestamp: Double,
    @SerializedName("levelNumber") val levelNumber: Int
)
