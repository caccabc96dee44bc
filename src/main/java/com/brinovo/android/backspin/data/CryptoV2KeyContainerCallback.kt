/*
 * Captures a key container from a callback-based data call into a caller-owned Ref, which the
 * caller reads once the call has reported back.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

/**
 * Collects data into given [result] object reference and reports database errors into log.
 */
class CryptoV2KeyContainerCallback(private val result: Ref.ObjectRef<CryptoV2KeyContainerEntity>,
                                   private val module: DataModule): DataCallback<CryptoV2KeyContainerEntity> {

    /**
     * Overwrites any earlier element with this container.
     */
    override fun onSuccess(data: CryptoV2KeyContainerEntity) {
        result.element = data
    }

    /**
     * Failure leaves the Ref unchanged and reaches the caller only as that unchanged value.
     */
    override fun onError(error: DataError) {
        Logger.Database.w(error.getMessage(module.context))
    }
}
