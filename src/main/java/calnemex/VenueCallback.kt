package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.VenueEntity
import datasource.DataCallback as Callback

/**
 * Callback on [VenueEntity] fetching
 */
class VenueCallback(
    private val callback: Callback<in VenueEntity>
) : Callback<VenueEntity> {

    /**
     * Called on fetch success.
     * @param data fetched [VenueEntity]
     */
    override fun onSuccess(data: VenueEntity) {
        // The `in` variance lets a callback for any supertype of VenueEntity receive this value.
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
