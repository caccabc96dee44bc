package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date
import java.util.HashMap

/**
 * modifiedAt defaults to the epoch, Date(0), in backspin format, so a venue never given a
 * timestamp carries that rather than the current time.
 */
data class RootVenueEntity(
        var id: Int = 0,
        var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        var scopeId: Int = 0,
        var description: String = "",
        var name: String = "",
        var relativeImageUrl: String = "",
        var relativeLogoUrl: String = "",
        var venueType: String = "",
        var url: String = "",
        var ownScopeId: Int = 0,
        var customFields: HashMap<String, String> = HashMap()
)
