/*
 * Delivers the outcome of fetching the remaining root scope members; a failure is still reported
 * to the caller as success, built from the data given at construction with withDefaults applied.
 */
package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback

internal class RootScopeFallbackCallback(
    private val callback: Callback<in RootScopeData>,
    private val repository: RootScopeRepository,
    private val rootScope: RootScopeData
) : Callback<RootScopeData> {
    /**
     * A successful result is passed on as is, with no withDefaults call here.
     */
    override fun onSuccess(data: RootScopeData) {
        callback.onSuccess(data)
    }

    override fun onError(error: DataError) {
        callback.onSuccess(with(repository) { rootScope.withDefaults() })
    }
}
