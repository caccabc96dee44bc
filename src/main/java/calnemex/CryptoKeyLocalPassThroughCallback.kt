/*
 * Forwards success and error unchanged to the wrapped callback; CryptoKeyLocalFallbackCallback
 * uses it to deliver the outcome of the forced fetch that follows a failed local read.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import datasource.DataCallback as Callback

internal class CryptoKeyLocalPassThroughCallback(
    private val callback: Callback<in CryptoV2KeyContainerEntity>
) : Callback<CryptoV2KeyContainerEntity> {
    override fun onSuccess(data: CryptoV2KeyContainerEntity) {
        callback.onSuccess(data)
    }

    override fun onError(error: DataError) {
        callback.onError(error)
    }
}
