/*
 * Behaves the same as VenueOffersCallback: delivered venue offers go into the caller's holder.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.VenueOffers
import callback.DataCallback
import kotlin.jvm.internal.Ref

class VenueOffersSecondCallback(
    private val venueOffers: Ref.ObjectRef<VenueOffers>,
    private val module: DataModule,
) : DataCallback<VenueOffers> {
    override fun onSuccess(data: VenueOffers) {
        venueOffers.element = data
    }

    override fun onError(error: DataError) {
        // On failure only a warning is logged, using the module's context for the message, and the
        // holder is not modified.
        Logger.Database.w(error.getMessage(module.context))
    }
}
