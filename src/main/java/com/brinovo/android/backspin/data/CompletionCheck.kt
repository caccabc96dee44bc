/*
 * Merges two asynchronous outcomes, kept as flags and errors in shared holders like those
 * RootScopeCallback and CryptoV2KeysCallback write, into a single report to a use-case callback.
 * Each call returns silently until both flags are set.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import kotlin.jvm.internal.Ref

internal class CompletionCheck(
    private val rootScopeSuccess: Ref.ObjectRef<Boolean?>,
    private val cryptoV2KeysSuccess: Ref.ObjectRef<Boolean?>,
    private val callback: UseCase.UseCaseCallback<Boolean>,
    private val rootScopeDataError: Ref.ObjectRef<DataError?>,
    private val cryptoV2KeysError: Ref.ObjectRef<DataError?>,
) : () -> Unit {
    override fun invoke() {
        if (rootScopeSuccess.element == null || cryptoV2KeysSuccess.element == null) {
            // Nothing to report until both requests have completed.
            return
        }
        // A root-scope failure is reported first and ends the call, so the callback gets one
        // onError even if both failed. If the flag is false but no error was stored, an
        // UninitializedPropertyAccessException is thrown.
        if (rootScopeSuccess.element == false) {
            callback.onError(rootScopeDataError.element ?: throw UninitializedPropertyAccessException("lateinit property rootScopeDataError has not been initialized"))
            return
        }
        if (cryptoV2KeysSuccess.element == false) {
            callback.onError(cryptoV2KeysError.element ?: throw UninitializedPropertyAccessException("lateinit property cryptoV2KeysError has not been initialized"))
            return
        }
        // Reached only when both flags are true.
        callback.onSuccess(true)
    }
}
