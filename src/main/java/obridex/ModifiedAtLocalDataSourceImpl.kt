package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import jaina.ModifiedAtLocalDataSource
import jaina.ResultCallback
import valvofen.ModifiedAtDao

class ModifiedAtLocalDataSourceImpl(
    private val modifiedAtDao: ModifiedAtDao
) : ModifiedAtLocalDataSource {

    /**
     * A missing row is reported through onError, never as a null result.
     */
    override fun getModifiedAt(scopeId: Int, callback: ResultCallback<ModifiedAtEntity?>) {
        val modifiedAtEntity = modifiedAtDao.getModifiedAtEntity(scopeId)
        if (modifiedAtEntity != null){
            callback.onResult(modifiedAtEntity)
        } else {
            callback.onError(DataError.NO_LOCAL_ROOT_SCOPE_DATA_MODIFIED_AT_FOUND)
        }

    }

    /**
     * Synchronous variant that returns null instead of reporting an error when no row exists.
     */
    override fun findModifiedAt(scopeId: Int): ModifiedAtEntity?{
        return modifiedAtDao.getModifiedAtEntity(scopeId)
    }
}
