/*
 * A barrier corner whose properties all have defaults, so it can be built with no arguments; the
 * parentBarrier back-reference is a transient field that serializers skip.
 */
package com.brinovo.android.backspin.common.model.navigation

import com.brinovo.android.backspin.common.model.BaseEntity

/**
 * One corner of a barrier.
 */
class BarrierPoint(
    var id: Int = 0,
    var modifiedAt: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0
) : BaseEntity() {

    @Transient
    var parentBarrier: Barrier? = null
}
