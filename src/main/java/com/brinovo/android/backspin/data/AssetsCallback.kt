/*
 * Puts a delivered list of assets into a caller-owned holder for reading after the request
 * completes.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.AssetEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

class AssetsCallback(
    private val assets: Ref.ObjectRef<List<AssetEntity>>,
    private val module: DataModule,
) : DataCallback<List<AssetEntity>> {
    override fun onSuccess(data: List<AssetEntity>) {
        assets.element = data
    }

    override fun onError(error: DataError) {
        // Errors are not passed back to the caller; they are logged as database warnings and leave
        // the holder unchanged.
        Logger.Database.w(error.getMessage(module.context))
    }
}
