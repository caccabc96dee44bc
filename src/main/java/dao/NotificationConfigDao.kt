/*
 * Declares notification config storage: a list and a delete by scope id, a nullable lookup by
 * config id, a bulk insert, and a delete-all.
 */
package dao

import com.brinovo.android.backspin.data.entities.NotificationConfigEntity

interface NotificationConfigDao : EntityDao<NotificationConfigEntity> {

    fun deleteByScopeId(scopeId: Int)

    fun getByScopeId(scopeId: Int): List<NotificationConfigEntity>

    fun getById(notificationConfigId: Int): NotificationConfigEntity?

    fun deleteAll()

    fun insertAll(notificationConfigs: List<NotificationConfigEntity>): LongArray

}
