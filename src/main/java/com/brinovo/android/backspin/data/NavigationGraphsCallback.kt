/*
 * Saves delivered navigation graphs into a holder that the caller reads after the request.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import callback.DataCallback
import kotlin.jvm.internal.Ref

class NavigationGraphsCallback(
    private val navigationGraphs: Ref.ObjectRef<NavigationGraphs>,
    private val module: DataModule,
) : DataCallback<NavigationGraphs> {
    override fun onSuccess(data: NavigationGraphs) {
        navigationGraphs.element = data
    }

    override fun onError(error: DataError) {
        // Failures are not reported to the caller. They are logged as warnings, with the message
        // resolved through the module's context, and the holder keeps its prior value.
        Logger.Database.w(error.getMessage(module.context))
    }
}
