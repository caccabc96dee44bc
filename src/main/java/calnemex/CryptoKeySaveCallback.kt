/*
 * Turns the outcome of a local save into a data result: on success the caller receives the entity
 * given at construction, and a save failure is reported as an error.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import datasource.DataCallback as Callback
import datasource.CompletionCallback

internal class CryptoKeySaveCallback(
    private val callback: Callback<in CryptoV2KeyContainerEntity>,
    private val entity: CryptoV2KeyContainerEntity
) : CompletionCallback {
    override fun onError(error: DataError) {
        callback.onError(error)
    }

    override fun onSuccess() {
        callback.onSuccess(entity)
    }
}
