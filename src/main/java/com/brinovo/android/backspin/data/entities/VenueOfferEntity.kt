package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date
import java.util.HashMap

/**
 * Every field has a default, so a no-arg constructor exists; modifiedAt starts at the Unix epoch,
 * formatted by DateUtil.toBackspinFormat.
 */
data class VenueOfferEntity(
        var id: Int = 0,
        var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        var scopeId: Int = 0,
        var description: String = "",
        var name: String = "",
        var relativeImageUrl: String = "",
        var offerType: String = "",
        var activeFrom: String = "",
        var activeUntil: String = "",
        var url: String = "",
        var venues: List<LinkEntity> = emptyList(),
        var customFields: HashMap<String, String> = HashMap())
