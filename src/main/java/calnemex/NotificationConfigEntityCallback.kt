package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import datasource.DataCallback as Callback

/**
 * Callback on [NotificationConfigEntity] fetching
 */
class NotificationConfigEntityCallback(
    private val callback: Callback<in NotificationConfigEntity>
) : Callback<NotificationConfigEntity> {

    /**
     * Called on fetch success.
     * @param data fetched [NotificationConfigEntity]
     */
    override fun onSuccess(data: NotificationConfigEntity) {
        // The `in` variance lets a callback for any supertype of NotificationConfigEntity receive
        // this value.
        callback.onSuccess(data)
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
