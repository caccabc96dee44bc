/*
 * Turns a use-case callback into a function that takes a DataError and passes each error on to
 * onError.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase

internal class ErrorCallbackForwarder3(private val callback: UseCase.UseCaseCallback<*>) :
    Function1<DataError, Unit> {
    override fun invoke(error: DataError) {
        callback.onError(error)
    }
}
