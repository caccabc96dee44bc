/*
 * Saves fetched notification configs on the shared root scope data, then calls finish so the step
 * that started the fetch can hand control on.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback

internal class NotificationConfigsResultCallback(
    private val rootScope: RootScopeData,
    private val finish: () -> Unit
) : Callback<NotificationConfigs> {
    override fun onSuccess(data: NotificationConfigs) {
        rootScope.notificationConfigs = data
        finish.invoke()
    }

    /**
     * A failed fetch leaves notificationConfigs untouched yet still calls finish.
     */
    override fun onError(error: DataError) {
        finish.invoke()
    }
}
