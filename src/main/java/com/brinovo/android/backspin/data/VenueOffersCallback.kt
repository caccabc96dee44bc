/*
 * Places delivered venue offers in a caller-owned holder for later reading.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.VenueOffers
import callback.DataCallback
import kotlin.jvm.internal.Ref

class VenueOffersCallback(
    private val venueOffers: Ref.ObjectRef<VenueOffers>,
    private val module: DataModule,
) : DataCallback<VenueOffers> {
    override fun onSuccess(data: VenueOffers) {
        venueOffers.element = data
    }

    override fun onError(error: DataError) {
        // Errors are logged as database warnings rather than passed on, so the holder keeps its
        // earlier content when a request fails.
        Logger.Database.w(error.getMessage(module.context))
    }
}
