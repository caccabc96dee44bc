/*
 * Completion of the repository fetch: success after upload and clear, or a DataError.
 */
package f

import com.brinovo.android.backspin.common.data.error.DataError

interface FetchCallback {

    fun onSuccess()

    fun onError(error: DataError)
}
