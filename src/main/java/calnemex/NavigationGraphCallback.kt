package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import datasource.DataCallback as Callback

/**
 * Callback on [NavigationGraphEntity] fetching
 */
class NavigationGraphCallback(
    private val callback: Callback<in NavigationGraphEntity>
) : Callback<NavigationGraphEntity> {

    /**
     * Called on fetch success.
     * @param data fetched [NavigationGraphEntity]
     */
    override fun onSuccess(data: NavigationGraphEntity) {
        // The `in` variance lets a callback for any supertype of NavigationGraphEntity receive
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
