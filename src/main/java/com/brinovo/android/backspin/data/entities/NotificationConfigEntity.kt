package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * POJO describing a notification configuration
 */
data class NotificationConfigEntity(
    var id: Int = 0,
    var scopeId: Int = 0,
    var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
    var title: String = "",
    var message: String = "",
    var activeFrom: String = "",
    var activeUntil: String = "",
    var dayTimeFrom: String = "",
    var dayTimeUntil: String = "",
    var notificationType: String = "",
    var rangeType: String = "",
    var dwellTimeInMinutes: Int = 0,
    var duration: Int = 0,
    var maxNotificationsNumber: Int = 0,
    var infiniteNotifications: Boolean = false,
    var targetDeviceOs: String = "",
    var triggerType: String = "",
    var beacons: List<LinkEntity> = emptyList(),
    var venues: List<LinkEntity> = emptyList(),
    var offer: LinkEntity = LinkEntity(0),
    var locations: List<NotificationLocation> = emptyList(),
    var customFields: HashMap<String, String> = hashMapOf()
)
