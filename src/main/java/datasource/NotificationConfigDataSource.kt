/*
 * Notification config storage: a scope's configs are saved, read and deleted as one
 * NotificationConfigs set, and getConfig finds one by id; clear takes no scope.
 */
package datasource

import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigs

interface NotificationConfigDataSource {
    fun getConfig(id: Int, callback: DataCallback<NotificationConfigEntity>)
    fun saveConfigs(scopeId: Int, entities: NotificationConfigs, callback: CompletionCallback)
    fun getConfigs(scopeId: Int, callback: DataCallback<NotificationConfigs>)
    fun deleteConfigs(scopeId: Int)
    fun clear()
}
