/*
 * Defines a location as a GeoPoint polygon, a center point and a level number.
 */
package com.brinovo.android.backspin.data.entities

data class NotificationLocation(
    var polygon: List<GeoPoint> = emptyList(),
    var center: GeoPoint = GeoPoint(0.0, 0.0),
    var levelNumber: Int = 0
)
