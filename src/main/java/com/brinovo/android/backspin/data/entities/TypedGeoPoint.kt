/*
 * Pairs a geo point with a category string; the point has no default.
 */
package com.brinovo.android.backspin.data.entities

data class TypedGeoPoint(
        var pointCategory: String = "",
        var geoPoint: GeoPoint
)
