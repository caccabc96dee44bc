/*
 * Gson-mapped holder that pairs a modification stamp, defaulting to defaultModifiedAt, with
 * notification configs read from the JSON key "dtos".
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.google.gson.annotations.SerializedName

data class NotificationConfigs(
    var modifiedAt: String = defaultModifiedAt,
    @SerializedName("dtos") var notificationConfigs: List<NotificationConfigEntity> = emptyList()
)
