/*
 * Wraps a use-case callback so it can be used as a DataError function, and every error goes to
 * onError.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase

internal class ErrorCallbackForwarder6(private val callback: UseCase.UseCaseCallback<*>) :
    Function1<DataError, Unit> {
    override fun invoke(error: DataError) {
        callback.onError(error)
    }
}
