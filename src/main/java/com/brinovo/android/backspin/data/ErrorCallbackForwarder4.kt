/*
 * Exposes a use-case callback as a DataError-taking function, and any error given is forwarded to
 * its onError.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase

internal class ErrorCallbackForwarder4(private val callback: UseCase.UseCaseCallback<*>) :
    Function1<DataError, Unit> {
    override fun invoke(error: DataError) {
        callback.onError(error)
    }
}
