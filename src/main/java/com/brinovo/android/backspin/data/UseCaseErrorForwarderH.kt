/*
 * Forwards data-layer errors to a use case callback through the (DataError) -> Unit function type.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase

internal class UseCaseErrorForwarderH(private val callback: UseCase.UseCaseCallback<*>) : (DataError) -> Unit {
    /**
     * Hands the error over without changing it.
     */
    override fun invoke(error: DataError) {
        callback.onError(error)
    }
}
