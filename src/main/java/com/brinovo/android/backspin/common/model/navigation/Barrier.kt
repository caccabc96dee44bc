package com.brinovo.android.backspin.common.model.navigation

import com.brinovo.android.backspin.common.model.BaseEntity

/**
 * A barrier in a region (a wall or door line) given by its points; strength tells how hard it is
 * to pass.
 */
class Barrier(
    var id: Int = 0,
    var modifiedAt: String = "",
    var barrierType: String = "",
    var strength: Int = 0,
    var barrierPoints: List<BarrierPoint> = listOf()
) : BaseEntity() {

    var scopeId: Int = 0

    @Transient
    var parentRegion: Region? = null
}
