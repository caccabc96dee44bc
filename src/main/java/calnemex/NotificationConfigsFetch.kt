package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback
import repository.RootScopeRepository

/** Stores the notification configs of [data]; calls the given finish on success, passes errors to [callback]. */
class NotificationConfigsFetch(
    private val owner: RootScopeRepository,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.notificationConfigs throws NullPointerException here, so saveConfigs is never
        // reached; finish runs only via NotificationConfigsCallback.onSuccess.
        owner.notificationConfigLocalDataSource.saveConfigs(
            code,
            data.notificationConfigs!!,
            NotificationConfigsCallback(finish, callback)
        )
    }
}
