/*
 * Wraps a caller's callback, which may accept any supertype of the key container, in one typed
 * exactly for CryptoV2KeyContainerEntity, and forwards success and error unchanged.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import datasource.DataCallback as Callback

internal class CryptoKeyLocalCallback(
    private val callback: Callback<in CryptoV2KeyContainerEntity>
) : Callback<CryptoV2KeyContainerEntity> {
    override fun onSuccess(data: CryptoV2KeyContainerEntity) {
        callback.onSuccess(data)
    }

    override fun onError(error: DataError) {
        callback.onError(error)
    }
}
