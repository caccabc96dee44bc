/*
 * Relays a NavigationGraphs result or error unchanged, so a callback declared for a supertype can
 * stand where an exact NavigationGraphs callback is needed.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import datasource.DataCallback as Callback

internal class NavigationGraphsForwarder(
    private val callback: Callback<in NavigationGraphs>
) : Callback<NavigationGraphs> {
    override fun onSuccess(data: NavigationGraphs) {
        callback.onSuccess(data)
    }

    override fun onError(error: DataError) {
        callback.onError(error)
    }
}
