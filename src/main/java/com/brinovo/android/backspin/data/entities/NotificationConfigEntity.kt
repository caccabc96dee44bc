package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * POJO describing a notification configuration
 */
data class NotificationConfigEntity(
    @JvmField var id: Int = 0,
    @JvmField var scopeId: Int = 0,
    @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
    @JvmField var title: String = "",
    @JvmField var message: String = "",
    @JvmField var activeFrom: String = "",
    @JvmField var activeUntil: String = "",
    @JvmField var dayTimeFrom: String = "",
    @JvmField var dayTimeUntil: String = "",
    @JvmField var notificationType: String = "",
    @JvmField var rangeType: String = "",
    @JvmField var dwellTimeInMinutes: Int = 0,
    @JvmField var duration: Int = 0,
    @JvmField var maxNotificationsNumber: Int = 0,
    @JvmField var infiniteNotifications: Boolean = false,
    @JvmField var targetDeviceOs: String = "",
    @JvmField var triggerType: String = "",
    @JvmField var beacons: List<LinkEntity> = emptyList(),
    @JvmField var venues: List<LinkEntity> = emptyList(),
    @JvmField var offer: LinkEntity = LinkEntity(0),
    @JvmField var locations: List<NotificationLocation> = emptyList(),
    @JvmField var customFields: HashMap<String, String> = hashMapOf()
)
