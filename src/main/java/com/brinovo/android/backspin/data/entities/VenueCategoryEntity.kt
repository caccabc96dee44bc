/*
 * Holds a venue category as mutable public fields, referencing its venues through LinkEntity
 * values.
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * All parameters have defaults; modifiedAt starts as Date(0) formatted by DateUtil.
 */
data class VenueCategoryEntity(
        @JvmField var id: Int = 0,
        @JvmField var scopeId: Int = 0,
        @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        @JvmField var description: String = "",
        @JvmField var name: String = "",
        @JvmField var relativeImageUrl: String = "",
        @JvmField var relativeLogoUrl: String = "",
        @JvmField var venues: List<LinkEntity> = emptyList()
)
