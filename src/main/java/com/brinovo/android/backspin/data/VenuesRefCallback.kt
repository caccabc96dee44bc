/*
 * Collects a Venues result into a caller-owned Ref holder: success stores the data, while failure
 * only logs a warning to the database logger.
 */
package com.brinovo.android.backspin.data

import callback.ResultCallback
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.Venues
import kotlin.jvm.internal.Ref

internal class VenuesRefCallback(private val venuesRef: Ref.ObjectRef<Venues?>,
                                 private val dataModule: DataModule) : ResultCallback<Venues> {
    override fun onSuccess(data: Venues) {
        venuesRef.element = data
    }

    /**
     * The holder keeps its earlier value on error, so a caller reading it afterwards sees that
     * value.
     */
    override fun onError(error: DataError) {
        Logger.Database.w(error.getMessage(dataModule.context))
    }
}
