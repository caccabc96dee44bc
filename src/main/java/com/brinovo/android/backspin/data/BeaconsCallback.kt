package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.Beacons
import callback.DataCallback
import kotlin.jvm.internal.Ref

/**
 * Collects data into given [result] object reference and reports database errors into log.
 */
class BeaconsCallback(private val result: Ref.ObjectRef<Beacons>,
                      private val module: DataModule): DataCallback<Beacons> {

    /**
     * Overwrites result.element; a later call replaces it.
     */
    override fun onSuccess(data: Beacons) {
        result.element = data
    }

    /**
     * Only logs a warning; result.element keeps its prior value.
     */
    override fun onError(error: DataError) {
        Logger.Database.w(error.getMessage(module.context))
    }
}
