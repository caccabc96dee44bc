/*
 * Puts a delivered Levels value into a caller-owned holder for reading once the request has
 * returned.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.Levels
import callback.DataCallback
import kotlin.jvm.internal.Ref

class LevelsCallback(
    private val levels: Ref.ObjectRef<Levels>,
    private val module: DataModule
) : DataCallback<Levels> {
    override fun onSuccess(data: Levels) {
        levels.element = data
    }

    override fun onError(error: DataError) {
        // A failure is only logged as a database warning, so the holder is left unchanged.
        Logger.Database.w(error.getMessage(module.context))

    }
}
