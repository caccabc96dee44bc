/*
 * Stores a delivered notification configuration in a caller-owned holder so it is available once
 * the request finishes.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

class NotificationConfigCallback(
    private val notificationConfig: Ref.ObjectRef<NotificationConfigEntity>,
    private val module: DataModule
) : DataCallback<NotificationConfigEntity> {
    override fun onSuccess(data: NotificationConfigEntity) {
        notificationConfig.element = data
    }

    override fun onError(error: DataError) {
        // On error the message is resolved with the module's context and logged as a database
        // warning, and nothing is written to the holder.
        Logger.Database.w(error.getMessage(module.context))

    }
}
