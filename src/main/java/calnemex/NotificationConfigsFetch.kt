package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback

/** Stores the notification configs of [data]; calls the given finish on success, passes errors to [callback]. */
class NotificationConfigsFetch(
    private val owner: durotar_2,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.notificationConfigs throws NullPointerException here, so arthas is never
        // reached; finish runs only via NotificationConfigsCallback.onSuccess.
        owner.notificationConfigs.arthas(
            code,
            data.notificationConfigs!!,
            NotificationConfigsCallback(finish, callback)
        )
    }
}
