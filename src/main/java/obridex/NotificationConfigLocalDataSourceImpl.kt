package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.getDefaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import jaina.DataCallback
import jaina.NotificationConfigLocalDataSource
import jaina.ResultCallback
import valvofen.ModifiedAtDao
import valvofen.NotificationConfigDao

class NotificationConfigLocalDataSourceImpl(
  private val notificationConfigDao: NotificationConfigDao,
  private val modifiedAtDao: ModifiedAtDao
) : NotificationConfigLocalDataSource {
  override fun save(
    scopeId: Int,
    entities: NotificationConfigs,
    callback: ResultCallback
  ) {
    val localModifiedAt = modifiedAtDao.getBeaconLastModified(scopeId)
    // Rewrite only when the incoming modifiedAt differs from the stored one. An equal timestamp
    // means the stored configs are current, so success is reported without touching the database.
    if (entities.modifiedAt != localModifiedAt) {
      notificationConfigDao.deleteByScopeId(scopeId)
      val id = notificationConfigDao.insertAll(entities.notificationConfigs)
      // An empty id list counts as a failed insert. The scope's old rows are already deleted here,
      // and its stored modifiedAt stays unchanged.
      if (id.isEmpty()) {
        callback.onError(DataError.FAIL_TO_INSERT_NOTIFICATION_CONFIG)
      } else {
        // fall back to an update when the insert was rejected
        if (modifiedAtDao.insert(
            ModifiedAtEntity(
              scopeId = scopeId,
              modifiedAt = entities.modifiedAt
            )
          ) == -1L) {
          modifiedAtDao.setModifiedAt(scopeId, entities.modifiedAt)
        }
        callback.onSuccess()
      }
    } else {
      callback.onSuccess()
    }
  }

  override fun getAll(
    scopeId: Int,
    callback: DataCallback<NotificationConfigs>
  ) {
    // A scope with no stored timestamp reports the default modifiedAt.
    val localModifiedAt = modifiedAtDao.getBeaconLastModified(scopeId) ?: getDefaultModifiedAt()

    callback.onSuccess(
      NotificationConfigs(
        localModifiedAt,
        notificationConfigDao.getByScopeId(scopeId)
      )
    )
  }

  override fun clear(scopeId: Int) {
    notificationConfigDao.deleteByScopeId(scopeId)
    // After this reset, the next save with any other modifiedAt rewrites the scope.
    modifiedAtDao.setModifiedAt(scopeId, getDefaultModifiedAt())
  }

  override fun getById(id: Int, callback: DataCallback<NotificationConfigEntity>) {
    notificationConfigDao.getById(id)?.let { callback.onSuccess(it) }
        ?: callback.onError(DataError.NO_LOCAL_NOTIFICATION_CONFIG_FOUND)
  }

  override fun clearAll() {
    notificationConfigDao.deleteAll()
    modifiedAtDao.resetModifiedAt(getDefaultModifiedAt())
  }
}
