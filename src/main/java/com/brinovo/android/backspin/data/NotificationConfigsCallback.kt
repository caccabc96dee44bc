/*
 * Moves loaded notification configs into a caller-owned Ref; on failure nothing is written and the
 * error is logged through Logger.Database.i.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import callback.DataCallback
import kotlin.jvm.internal.Ref

/**
 * Collects data into given [result] object reference and reports database errors into log.
 */
class NotificationConfigsCallback(private val result: Ref.ObjectRef<NotificationConfigs>,
                                  private val module: DataModule): DataCallback<NotificationConfigs> {

    /**
     * Stores the configs by reference as received, overwriting any earlier value.
     */
    override fun onSuccess(data: NotificationConfigs) {
        result.element = data
    }

    /**
     * The message is resolved with module.context as it is when the error arrives.
     */
    override fun onError(error: DataError) {
        Logger.Database.i(error.getMessage(module.context))
    }
}
