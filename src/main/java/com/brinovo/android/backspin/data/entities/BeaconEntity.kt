package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * modifiedAt defaults to the epoch, Date(0), in Backspin format; txPower alone is nullable, so a
 * missing value differs from zero.
 */
data class BeaconEntity(
    var id: Int = 0,
    var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
    var scopeId: Int = 0,
    var name: String = "",
    var uuid: String = "",
    var major: Int = 0,
    var minor: Int = 0,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var levelNumber: Int = 0,
    var navigation: Boolean = false,
    var proximity: Boolean = false,
    var moving: Boolean = false,
    var description: String = "",
    var crypto: String = "",
    var txPower: Int? = null
)
