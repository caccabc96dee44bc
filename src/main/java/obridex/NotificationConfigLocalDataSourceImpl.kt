/*
 * Stores notification configs per scope in local storage, alongside a per-scope modified-at stamp,
 * and reports results through callbacks. Saving replaces a scope's configs only when the incoming
 * stamp differs from the stored one, then records that stamp. Reads pair the stored configs with
 * the stamp, or with defaultModifiedAt if none is stored. Deletes reset the stamp to
 * defaultModifiedAt.
 */
package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import datasource.CompletionCallback
import datasource.DataCallback
import datasource.NotificationConfigDataSource
import dao.ModifiedAtDao
import dao.NotificationConfigDao

class NotificationConfigLocalDataSourceImpl(
  private val notificationConfigDao: NotificationConfigDao,
  private val modifiedAtDao: ModifiedAtDao
) : NotificationConfigDataSource {
  override fun saveConfigs(
    scopeId: Int,
    entities: NotificationConfigs,
    callback: CompletionCallback
  ) {
    val localModifiedAt = modifiedAtDao.getNotificationConfigsLastModified(scopeId)
    // An equal stamp skips all writes but still reports success; a null stored stamp differs from
    // any non-null incoming one, so the first save writes.
    if (entities.modifiedAt != localModifiedAt) {
      notificationConfigDao.deleteByScopeId(scopeId)
      val id = notificationConfigDao.insertAll(entities.notificationConfigs)
      // No inserted row ids counts as failure, and the scope's previous rows are already deleted
      // at this point.
      if (id.isEmpty()) {
        callback.onError(DataError.FAIL_TO_INSERT_NOTIFICATION_CONFIG)
      } else {
        // fall back to an update when the insert was rejected
        if (modifiedAtDao.insert(
            ModifiedAtEntity(
              scopeId = scopeId,
              notificationConfigsLastModified = entities.modifiedAt
            )
          ) == -1L) {
          modifiedAtDao.updateNotificationConfigsLastModified(scopeId, entities.modifiedAt)
        }
        callback.onSuccess()
      }
    } else {
      callback.onSuccess()
    }
  }

  override fun getConfigs(
    scopeId: Int,
    callback: DataCallback<NotificationConfigs>
  ) {
    // A scope with no stamp row reads as defaultModifiedAt rather than null.
    val localModifiedAt = modifiedAtDao.getNotificationConfigsLastModified(scopeId) ?: defaultModifiedAt

    callback.onSuccess(
      NotificationConfigs(
        localModifiedAt,
        notificationConfigDao.getByScopeId(scopeId)
      )
    )
  }

  override fun deleteConfigs(scopeId: Int) {
    notificationConfigDao.deleteByScopeId(scopeId)
    // Resetting the stamp makes the next saveConfigs rewrite this scope unless its incoming stamp
    // equals defaultModifiedAt.
    modifiedAtDao.updateNotificationConfigsLastModified(scopeId, defaultModifiedAt)
  }

  override fun getConfig(id: Int, callback: DataCallback<NotificationConfigEntity>) {
    notificationConfigDao.getById(id)?.let { callback.onSuccess(it) }
        ?: callback.onError(DataError.NO_LOCAL_NOTIFICATION_CONFIG_FOUND)
  }

  override fun clear() {
    notificationConfigDao.deleteAll()
    modifiedAtDao.updateAllNotificationConfigsLastModified(defaultModifiedAt)
  }
}
