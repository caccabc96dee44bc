/*
 * Relays a navigation graph from a callback-style load into a caller-held Ref; the caller inspects
 * the element after the load and finds its earlier value if loading failed.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

/**
 * Collects data into given [result] object reference and reports database errors into log.
 */
class NavigationGraphCallback(private val result: Ref.ObjectRef<NavigationGraphEntity>,
                              private val module: DataModule): DataCallback<NavigationGraphEntity> {

    /**
     * A second success would replace the first graph.
     */
    override fun onSuccess(data: NavigationGraphEntity) {
        result.element = data
    }

    override fun onError(error: DataError) {
        Logger.Database.w(error.getMessage(module.context))
    }
}
