/*
 * Outcome of storing scans locally: success or a DataError.
 */
package f

import com.brinovo.android.backspin.common.data.error.DataError

interface SaveCallback {

    fun onSuccess()

    fun onError(error: DataError)
}
