/*
 * Passes a Levels result or error unchanged to a callback that accepts Levels or any of its
 * supertypes.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.Levels
import datasource.DataCallback as Callback

internal class LevelsForwarder(
    private val callback: Callback<in Levels>
) : Callback<Levels> {
    override fun onSuccess(data: Levels) {
        callback.onSuccess(data)
    }

    override fun onError(error: DataError) {
        callback.onError(error)
    }
}
