/*
 * Reports whether an insert succeeded, or which DataError it failed with.
 */
package dorlavex

import com.brinovo.android.backspin.common.data.error.DataError

interface SaveCallback {
    fun onError(error: DataError)
    fun onSuccess()
}
