/*
 * Defines the Room table row for one stored analytics event. An id left at 0 is generated on
 * insert, and @JvmField exposes each property as a plain Java field.
 */
package com.brinovo.android.backspin.analytics.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AnalyticsEventEntity(
    @PrimaryKey(autoGenerate = true)
    @JvmField
    var id: Int = 0,
    @JvmField
    var timestamp: Long = 0,
    @JvmField
    var type: String = "",
    @JvmField
    var accountId: Int = 0,
    @JvmField
    var appId: Int = 0,
    @JvmField
    var authKey: String = "",
    @JvmField
    var serverUrl: String = "",
    @JvmField
    var event: String = ""
)
