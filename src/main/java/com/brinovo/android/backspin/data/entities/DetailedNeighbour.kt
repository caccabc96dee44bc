/*
 * Describes one neighbour link with its type, change time and optional distance, weight, direction
 * and barrier-free flags.
 */
package com.brinovo.android.backspin.data.entities

data class DetailedNeighbour(
    var id: Int = 0,
    var modifiedAt: String = "",
    var neighbourType: String = "",
    var distance: Double? = null,
    var weight: Double? = null,
    var directed: Boolean? = null,
    var barrierFree: Boolean? = null,
    var neighbour: LinkEntity = LinkEntity(0)
)
