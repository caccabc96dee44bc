/*
 * Reports an upload's outcome, either a DataError or plain success.
 */
package dorlavex

import com.brinovo.android.backspin.common.data.error.DataError

interface RemoteCallback {
    fun onError(error: DataError)
    fun onSuccess()
}
