/*
 * Forwards a VenueCategories result or error unchanged to a callback that accepts VenueCategories
 * or any supertype of it.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.VenueCategories
import datasource.DataCallback as Callback

internal class VenueCategoriesForwarder(
    private val callback: Callback<in VenueCategories>
) : Callback<VenueCategories> {
    override fun onSuccess(venueCategories: VenueCategories) {
        callback.onSuccess(venueCategories)
    }

    override fun onError(error: DataError) {
        callback.onError(error)
    }
}
