/*
 * Result callback for operations that return no data: success or a DataError.
 */
package datasource

import com.brinovo.android.backspin.common.data.error.DataError

interface CompletionCallback {
    fun onSuccess()
    fun onError(error: DataError)
}
