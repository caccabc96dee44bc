/*
 * Result callback with data; being contravariant, one for a supertype also accepts subtypes.
 */
package datasource

import com.brinovo.android.backspin.common.data.error.DataError

interface DataCallback<in T> {
    fun onSuccess(data: T)
    fun onError(error: DataError)
}
