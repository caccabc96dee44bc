package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import jaina.Callback
import jaina.LocalDataSource
import jaina.RemoteDataSource

/** Internal repository managing crypto keys with local caching. */
internal class CryptoKeyRepository(
    private val remoteDataSource: RemoteDataSource,
    private val localDataSource: LocalDataSource,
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
        true -> remoteDataSource.fetchCryptoKeys(object : Callback<CryptoV2KeyContainerEntity> {
            override fun onSuccess(data: CryptoV2KeyContainerEntity) {
                localDataSource.saveCryptoKeys(data, CryptoKeySaveCallback(callback, data))
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
        else -> localDataSource.fetchCryptoKeys(CryptoKeyLocalFallbackCallback(callback, this))
    }

    /** Loads the locally cached crypto keys. */
    fun fetchCryptoKeys(callback: Callback<in CryptoV2KeyContainerEntity>) =
        localDataSource.fetchCryptoKeys(CryptoKeyLocalCallback(callback))

    /** Clears the locally cached crypto keys. */
    fun clear() {
        localDataSource.clear()
    }
}
