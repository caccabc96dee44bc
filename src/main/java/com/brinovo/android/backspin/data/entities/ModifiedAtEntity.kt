package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * Last modification dates per data type of a scope; every date defaults to the epoch.
 */
data class ModifiedAtEntity(
    @JvmField var scopeId: Int = 0,
    @JvmField var beaconsLastModified: String = DateUtil.toBackspinFormat(Date(0), true),
    @JvmField var levelsLastModified: String = DateUtil.toBackspinFormat(Date(0), true),
    @JvmField var navigationGraphsLastModified: String = DateUtil.toBackspinFormat(Date(0), true),
    @JvmField var notificationConfigsLastModified: String = DateUtil.toBackspinFormat(Date(0), true),
    @JvmField var venuesLastModified: String = DateUtil.toBackspinFormat(Date(0), true),
    @JvmField var venueOffersLastModified: String = DateUtil.toBackspinFormat(Date(0), true),
    @JvmField var venueCategoriesLastModified: String = DateUtil.toBackspinFormat(Date(0), true)
)
