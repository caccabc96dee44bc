/*
 * Holds a venue as mutable public fields, nesting full VenueLocationEntity records but referencing
 * categories only through LinkEntity values, plus string custom fields.
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date
import java.util.HashMap

/**
 * copy() is shallow, so copies share the lists and the customFields map; modifiedAt defaults to
 * formatted Date(0).
 */
data class VenueEntity(
        @JvmField var id: Int = 0,
        @JvmField var identity: String = "",
        @JvmField var scopeId: Int = 0,
        @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        @JvmField var description: String = "",
        @JvmField var name: String = "",
        @JvmField var relativeImageUrl: String = "",
        @JvmField var relativeLogoUrl: String = "",
        @JvmField var venueType: String = "",
        @JvmField var url: String = "",

        @JvmField var venueLocations: List<VenueLocationEntity> = emptyList(),

        @JvmField var categories: List<LinkEntity> = emptyList(),

        @JvmField var customFields: HashMap<String, String> = hashMapOf()

)
