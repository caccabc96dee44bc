/*
 * Holds one barrier record with its id, type, integer strength and a list of navigation-model
 * BarrierPoint values.
 */
package com.brinovo.android.backspin.data.entities

data class Barrier(
    var id: Int = 0,
    var modifiedAt: String = "",
    var barrierType: String = "",
    var strength: Int = 0,
    var barrierPoints: List<com.brinovo.android.backspin.common.model.navigation.BarrierPoint> = listOf(),
)
