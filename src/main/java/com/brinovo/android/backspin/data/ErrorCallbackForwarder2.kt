/*
 * Lets a use-case callback be passed where a DataError function is needed, and forwards every
 * error to onError.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase

internal class ErrorCallbackForwarder2(private val callback: UseCase.UseCaseCallback<*>) :
    Function1<DataError, Unit> {
    override fun invoke(error: DataError) {
        callback.onError(error)
    }
}
