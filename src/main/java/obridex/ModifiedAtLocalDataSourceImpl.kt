/*
 * Reads a scope's timestamp row from ModifiedAtDao in two forms. fetchModifiedAt reports a missing
 * row through onError with its own error code. getModifiedAt returns the row directly as a
 * nullable value, for callers that handle absence themselves.
 */
package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import datasource.ModifiedAtSource
import datasource.DataCallback
import dao.ModifiedAtDao

class ModifiedAtLocalDataSourceImpl(
    private val modifiedAtDao: ModifiedAtDao
) : ModifiedAtSource {

    override fun fetchModifiedAt(scopeId: Int, callback: DataCallback<ModifiedAtEntity>) {
        val modifiedAtEntity = modifiedAtDao.getModifiedAt(scopeId)
        if (modifiedAtEntity != null){
            callback.onSuccess(modifiedAtEntity)
        } else {
            callback.onError(DataError.NO_LOCAL_ROOT_SCOPE_DATA_MODIFIED_AT_FOUND)
        }

    }

    override fun getModifiedAt(scopeId: Int): ModifiedAtEntity?{
        return modifiedAtDao.getModifiedAt(scopeId)
    }
}
