/*
 * Stores a time span as separate start and end hours and minutes.
 */
package com.brinovo.android.backspin.data.entities

data class VenueTimeRangeEntity(
        var hourFrom: Int,
        var hourUntil: Int,
        var minuteFrom: Int,
        var minuteUntil: Int)
