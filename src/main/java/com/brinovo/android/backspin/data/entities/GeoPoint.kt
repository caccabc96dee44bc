/*
 * Mutable latitude and longitude pair; both coordinates default to 0.0 when omitted.
 */
package com.brinovo.android.backspin.data.entities

data class GeoPoint(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0
)
