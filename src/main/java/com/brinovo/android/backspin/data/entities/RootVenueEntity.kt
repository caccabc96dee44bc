/*
 * Describes one venue. Every field is mutable and has a default, so the class can be built with no
 * arguments and filled in afterwards.
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date
import java.util.HashMap

data class RootVenueEntity(
        @JvmField var id: Int = 0,
        @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        @JvmField var scopeId: Int = 0,
        @JvmField var description: String = "",
        @JvmField var name: String = "",
        @JvmField var relativeImageUrl: String = "",
        @JvmField var relativeLogoUrl: String = "",
        @JvmField var venueType: String = "",
        @JvmField var url: String = "",
        @JvmField var ownScopeId: Int = 0,
        @JvmField var customFields: HashMap<String, String> = HashMap()
)
