package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * Properties:
 * @param [id] the navigation graph id
 * @param [scopeId] the scope id
 * @param [modifiedAt] the date when this navigation graph was changed the last time
 * @param [regions] the navigation regions of the graph
 */
data class NavigationGraphEntity(
    @JvmField var id: Int = 0,
    @JvmField var scopeId: Int = 0,
    @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
    @JvmField var regions: List<NavigationRegion> = emptyList()
)
