/*
 * Saves and reads an encryption key container through a DAO, turning DAO results into callback
 * outcomes. An insert returning -1 reports FAIL_TO_INSERT_CRYPTO_V2_KEY, a missing container
 * reports NO_LOCAL_CRYPTO_V2_KEY_FOUND, and clear deletes all rows.
 */
package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import datasource.DataCallback
import datasource.CompletionCallback
import datasource.CryptoKeyStore
import dao.CryptoV2KeyContainerDao

class CryptoV2KeyLocalDataSource(
    private val cryptoV2KeyDao: CryptoV2KeyContainerDao
) : CryptoKeyStore {

    override fun saveKeyContainer(cryptoV2Key: CryptoV2KeyContainerEntity, callback: CompletionCallback) {
        // Unlike saving an app registration, existing rows are not deleted before this insert.
        val result = cryptoV2KeyDao.insert(cryptoV2Key)
        if (result != -1L) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_CRYPTO_V2_KEY)
        }
    }

    override fun fetchKeyContainer(callback: DataCallback<CryptoV2KeyContainerEntity>) {
        // let returns Unit, which is non-null, so onError runs only when getKeyContainer()
        // returns null.
        cryptoV2KeyDao.getKeyContainer()?.let {
            callback.onSuccess(it)
        } ?: callback.onError(DataError.NO_LOCAL_CRYPTO_V2_KEY_FOUND)
    }

    override fun clear() {
        cryptoV2KeyDao.deleteAll()
    }
}
