/*
 * Outcome of sending scans to the server: success or a DataError.
 */
package f

import com.brinovo.android.backspin.common.data.error.DataError

interface RemoteCallback {

    fun onSuccess()

    fun onError(error: DataError)
}
