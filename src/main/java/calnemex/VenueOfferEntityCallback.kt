package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.VenueOfferEntity
import datasource.DataCallback as Callback

/**
 * Callback on [VenueOfferEntity] fetching
 */
class VenueOfferEntityCallback(
    private val callback: Callback<in VenueOfferEntity>
) : Callback<VenueOfferEntity> {

    /**
     * Called on fetch success.
     * @param data fetched [VenueOfferEntity]
     */
    override fun onSuccess(data: VenueOfferEntity) {
        // The `in` variance lets a callback for any supertype of VenueOfferEntity receive this
        // value.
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
