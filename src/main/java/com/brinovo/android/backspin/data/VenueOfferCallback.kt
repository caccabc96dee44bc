/*
 * Writes a delivered venue offer into a holder shared with the caller, for reading after the
 * request returns.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.VenueOfferEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

class VenueOfferCallback(
    private val venueOffer: Ref.ObjectRef<VenueOfferEntity>,
    private val module: DataModule,
) : DataCallback<VenueOfferEntity> {
    override fun onSuccess(data: VenueOfferEntity) {
        venueOffer.element = data
    }

    override fun onError(error: DataError) {
        // Only a warning is logged on failure, with the message resolved through the module's
        // context, and the holder is left untouched.
        Logger.Database.w(error.getMessage(module.context))
    }
}
