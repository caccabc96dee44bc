/*
 * Lets code outside the callback read venue categories from a Ref it owns once the data call has
 * answered; errors only produce a log entry.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.VenueCategories
import callback.DataCallback
import kotlin.jvm.internal.Ref

/**
 * Collects data into given [result] object reference and reports database errors into log.
 */
class VenueCategoriesCallback(private val result: Ref.ObjectRef<VenueCategories>,
                              private val module: DataModule): DataCallback<VenueCategories> {

    /**
     * Replaces whatever the caller seeded into the Ref.
     */
    override fun onSuccess(data: VenueCategories) {
        result.element = data
    }

    override fun onError(error: DataError) {
        Logger.Database.w(error.getMessage(module.context))
    }
}
