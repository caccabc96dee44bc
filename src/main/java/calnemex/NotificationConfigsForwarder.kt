package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import datasource.DataCallback as Callback

/**
 * Callback on [NotificationConfigs] fetching
 */
class NotificationConfigsForwarder(
    private val callback: Callback<in NotificationConfigs>
) : Callback<NotificationConfigs> {

    /**
     * Called on fetch success.
     * @param notificationConfigs fetched [NotificationConfigs]
     */
    override fun onSuccess(notificationConfigs: NotificationConfigs) {
        // The `in` variance lets a callback for any supertype of NotificationConfigs receive this
        // whole collection.
        callback.onSuccess(notificationConfigs)
    }

    /**
     * Called on fetch error. Pass the error to the caller.
     * @param error the error occurred
     */
    override fun onError(error: DataError) {
        // The error is passed on unchanged, with no retry or mapping.
        callback.onError(error)
    }
}
