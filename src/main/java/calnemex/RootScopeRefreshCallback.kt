/*
 * Delivers a refreshed root scope with defaults applied, and on failure falls back to the data
 * given at construction, so both paths report success.
 */
package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback

internal class RootScopeRefreshCallback(
    private val repository: RootScopeRepository,
    private val callback: Callback<in RootScopeData>,
    private val rootScope: RootScopeData
) : Callback<RootScopeData> {
    override fun onSuccess(data: RootScopeData) {
        callback.onSuccess(with(repository) { data.withDefaults() })
    }

    /**
     * The fallback rootScope is passed exactly as held, without a withDefaults call.
     */
    override fun onError(error: DataError) {
        callback.onSuccess(rootScope)
    }
}
