package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import datasource.DataCallback as Callback
import datasource.CryptoKeyRemoteSource
import datasource.CryptoKeyStore

/** Internal repository managing crypto keys with local caching. */
class CryptoKeyRepository(
    private val remoteDataSource: CryptoKeyRemoteSource,
    private val localDataSource: CryptoKeyStore,
) {

    /**
     * Loads the crypto keys: from the remote source, storing them locally, when [forceUpdate] is set,
     * else from the local cache, falling back to the remote source on error.
     */
    fun fetch(
        forceUpdate: Boolean,
        callback: Callback<in CryptoV2KeyContainerEntity>,
    ) = when (forceUpdate) {
        // Keys reach the caller only after the local save completes; a failed save reports its
        // error although the remote fetch succeeded.
        true -> remoteDataSource.fetchKeyContainer(object : Callback<CryptoV2KeyContainerEntity> {
            override fun onSuccess(data: CryptoV2KeyContainerEntity) {
                localDataSource.saveKeyContainer(data, CryptoKeySaveCallback(callback, data))
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
        else -> localDataSource.fetchKeyContainer(CryptoKeyLocalFallbackCallback(callback, this))
    }

    /** Loads the locally cached crypto keys. */
    fun fetchCryptoKeys(callback: Callback<in CryptoV2KeyContainerEntity>) =
        localDataSource.fetchKeyContainer(CryptoKeyLocalCallback(callback))

    /** Clears the locally cached crypto keys. */
    fun clear() {
        localDataSource.clear()
    }
}
