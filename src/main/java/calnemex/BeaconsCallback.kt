/*
 * Relays a beacon save's outcome: success runs the chain's finish continuation, while errors go to
 * the outer callback instead.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError

import datasource.CompletionCallback

class BeaconsCallback(
    private val finish: () -> Unit,
    private val callback: CompletionCallback
) : CompletionCallback {
    override fun onError(dataError: DataError) {
        callback.onError(dataError)
    }

    override fun onSuccess() {
        finish()
    }
}
