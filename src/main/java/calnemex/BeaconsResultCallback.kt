/*
 * Stores fetched beacons on the shared root scope data and then calls finish to hand control back
 * to whoever started the load.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.Beacons
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback

internal class BeaconsResultCallback(
    private val rootScope: RootScopeData,
    private val finish: () -> Unit
) : Callback<Beacons> {
    override fun onSuccess(data: Beacons) {
        rootScope.beacons = data
        finish.invoke()
    }

    /**
     * On error, rootScope.beacons keeps its earlier value, but finish still runs, so the caller
     * waiting on it is never left hanging.
     */
    override fun onError(error: DataError) {
        finish.invoke()
    }
}
