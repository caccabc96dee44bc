/*
 * Holds one barrier point: an id, a modification timestamp string and a latitude/longitude pair.
 */
package com.brinovo.android.backspin.data.entities

data class BarrierPoint(var id: Int = 0, var modifiedAt: String = "", var latitude: Double = 0.0, var longitude: Double = 0.0)
