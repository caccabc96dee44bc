/*
 * Adapts a use-case callback to a function of DataError, so that each invocation calls the
 * callback's onError.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase

internal class ErrorCallbackForwarder5(private val callback: UseCase.UseCaseCallback<*>) :
    Function1<DataError, Unit> {
    override fun invoke(error: DataError) {
        callback.onError(error)
    }
}
