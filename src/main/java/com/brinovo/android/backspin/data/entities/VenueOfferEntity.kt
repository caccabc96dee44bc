/*
 * Holds one venue offer as a mutable record. Every property has a default, so an empty instance
 * can be built and filled later. modifiedAt starts at the epoch, Date(0), in DateUtil's format.
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date
import java.util.HashMap

data class VenueOfferEntity(
        @JvmField var id: Int = 0,
        @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        @JvmField var scopeId: Int = 0,
        @JvmField var description: String = "",
        @JvmField var name: String = "",
        @JvmField var relativeImageUrl: String = "",
        @JvmField var offerType: String = "",
        @JvmField var activeFrom: String = "",
        @JvmField var activeUntil: String = "",
        @JvmField var url: String = "",
        @JvmField var venues: List<LinkEntity> = emptyList(),
        @JvmField var customFields: HashMap<String, String> = HashMap())
