/*
 * Sends a VenueOffers result or error straight on to the wrapped callback, which may be declared
 * for any supertype of VenueOffers.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.VenueOffers
import datasource.DataCallback as Callback

internal class VenueOffersForwarder(
    private val callback: Callback<in VenueOffers>
) : Callback<VenueOffers> {
    override fun onSuccess(data: VenueOffers) {
        callback.onSuccess(data)
    }

    override fun onError(error: DataError) {
        callback.onError(error)
    }
}
