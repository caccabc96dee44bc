package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback

/**
 * Completion that passes the fetched [RootScopeData] to [Callback.onSuccess] of the callback.
 */
class RootScopeSuccess(
    private val callback: Callback<in RootScopeData>,
    private val data: RootScopeData
    ): () -> Unit {

    /**
     * Forward the data to the callback.
     */
    override fun invoke() {
        // data is read when this is invoked, so changes made to it before then are delivered.
        callback.onSuccess(data)
    }
}
