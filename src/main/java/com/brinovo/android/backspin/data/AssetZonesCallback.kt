/*
 * Stores a delivered list of asset zones in a holder shared with the caller, so the caller can
 * read the list after the request returns.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.AssetZoneEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

class AssetZonesCallback(
    private val assetZones: Ref.ObjectRef<List<AssetZoneEntity>>,
    private val module: DataModule,
) : DataCallback<List<AssetZoneEntity>> {
    override fun onSuccess(data: List<AssetZoneEntity>) {
        assetZones.element = data
    }

    override fun onError(error: DataError) {
        // On failure the error is only logged, with its message resolved through the module's
        // context, and the holder keeps whatever it held before.
        Logger.Database.w(error.getMessage(module.context))
    }
}
