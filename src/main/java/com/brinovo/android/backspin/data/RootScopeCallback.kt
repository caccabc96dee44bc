/*
 * Records the result of a RootScopeUseCase run in a flag that is null until done, then true or
 * false, keeps the error on failure, and runs onDone so a shared check can combine it with other
 * results.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import kotlin.jvm.internal.Ref
import usecases.RootScopeUseCase

class RootScopeCallback(
    private val rootScopeSuccess: Ref.ObjectRef<Boolean?>,
    private val onDone: () -> Unit,
    private val rootScopeDataError: Ref.ObjectRef<DataError?>,
) : UseCase.UseCaseCallback<RootScopeUseCase.ResponseValue> {
    override fun onSuccess(response: RootScopeUseCase.ResponseValue) {
        rootScopeSuccess.element = true
        onDone()
    }

    override fun onError(error: DataError) {
        // Both holders are set before onDone, because a check running inside onDone reads the flag
        // and expects the error to be present when the flag is false.
        rootScopeSuccess.element = false
        rootScopeDataError.element = error
        onDone()
    }
}
