/*
 * Writes a successfully loaded level entity into the caller's Ref so code outside the callback can
 * read it after the data call completes.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.LevelEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

/**
 * Collects data into given [result] object reference and reports database errors into log.
 */
class LevelEntityCallback(private val result: Ref.ObjectRef<LevelEntity>,
                          private val module: DataModule): DataCallback<LevelEntity> {

    override fun onSuccess(data: LevelEntity) {
        result.element = data
    }

    /**
     * Resolves the message with the module's context and only logs it; result stays as before.
     */
    override fun onError(error: DataError) {
        Logger.Database.w(error.getMessage(module.context))
    }
}
