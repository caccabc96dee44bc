/*
 * Writes fetched navigation graphs into the shared root scope data and then calls finish;
 * NavigationGraphsStep supplies it so that control moves on after the fetch.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback

internal class NavigationGraphsResultCallback(
    private val rootScope: RootScopeData,
    private val finish: () -> Unit
) : Callback<NavigationGraphs> {
    override fun onSuccess(data: NavigationGraphs) {
        rootScope.navigationGraphDTOs = data
        finish.invoke()
    }

    /**
     * On error, navigationGraphDTOs keeps whatever it held, and finish still runs.
     */
    override fun onError(error: DataError) {
        finish.invoke()
    }
}
