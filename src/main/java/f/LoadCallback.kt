/*
 * Receives the loaded data of type T, or a DataError when loading fails.
 */
package f

import com.brinovo.android.backspin.common.data.error.DataError

interface LoadCallback<T> {

    fun onLoaded(data: T)

    fun onError(error: DataError)
}
