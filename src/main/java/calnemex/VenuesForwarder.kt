/*
 * Passes a Venues result or error unchanged to a callback that accepts Venues or a supertype of
 * it.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.Venues
import datasource.DataCallback as Callback

internal class VenuesForwarder(
    private val callback: Callback<in Venues>
) : Callback<Venues> {
    override fun onSuccess(data: Venues) {
        callback.onSuccess(data)
    }

    override fun onError(error: DataError) {
        callback.onError(error)
    }
}
