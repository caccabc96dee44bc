/*
 * Handles a local read of the key container: a found entity goes straight to the caller, and a
 * failed read falls back to the repository.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import datasource.DataCallback as Callback

internal class CryptoKeyLocalFallbackCallback(
    private val callback: Callback<in CryptoV2KeyContainerEntity>,
    private val repository: CryptoKeyRepository
) : Callback<CryptoV2KeyContainerEntity> {
    override fun onSuccess(data: CryptoV2KeyContainerEntity) {
        callback.onSuccess(data)
    }

    override fun onError(error: DataError) {
        // fetch(true) loads the keys remotely and stores them locally; the local error itself is
        // never reported to the caller.
        repository.fetch(true, CryptoKeyLocalPassThroughCallback(callback))
    }
}
