/*
 * Exposes a UseCaseCallback's onError as a (DataError) -> Unit value that can be stored or passed
 * wherever such a function is expected.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to UseCaseCallback.onError of the given receiver.
internal class OnErrorReferenceAlt(receiver: Any?) : FunctionReferenceImpl(1, receiver, UseCase.UseCaseCallback::class.java,
        "onError", "onError(Lcom/brinovo/android/backspin/common/data/error/DataError;)V", 0), (DataError) -> Unit {
    /**
     * Forwards the error unchanged; a null or non-callback receiver makes the cast throw.
     */
    override fun invoke(error: DataError) {
        (this.receiver as UseCase.UseCaseCallback<*>).onError(error)
    }
}
