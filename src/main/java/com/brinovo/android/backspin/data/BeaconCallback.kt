/*
 * Writes a delivered beacon into a shared holder whose type allows null, so a caller that starts
 * it as null can tell whether any beacon arrived.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.BeaconEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

class BeaconCallback(
    private val beacon: Ref.ObjectRef<BeaconEntity?>,
    private val module: DataModule,
) : DataCallback<BeaconEntity> {
    override fun onSuccess(data: BeaconEntity) {
        beacon.element = data
    }

    override fun onError(error: DataError) {
        // A failure only produces a warning log, so the holder keeps its earlier value.
        Logger.Database.w(error.getMessage(module.context))
    }
}
