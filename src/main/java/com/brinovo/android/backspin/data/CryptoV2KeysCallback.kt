/*
 * Records the result of a CryptoV2KeysUseCase run as a flag that is null until done, then true or
 * false, and then runs onDone so a shared check can act.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import kotlin.jvm.internal.Ref
import usecases.CryptoV2KeysUseCase

class CryptoV2KeysCallback(
    private val cryptoV2KeysSuccess: Ref.ObjectRef<Boolean?>,
    private val onDone: () -> Unit,
    private val cryptoV2KeysError: Ref.ObjectRef<DataError?>,
) : UseCase.UseCaseCallback<CryptoV2KeysUseCase.ResponseValue> {
    override fun onSuccess(response: CryptoV2KeysUseCase.ResponseValue) {
        cryptoV2KeysSuccess.element = true
        onDone()
    }

    override fun onError(error: DataError) {
        // The flag and the error are both written before onDone runs, because the check reads
        // these holders.
        cryptoV2KeysSuccess.element = false
        cryptoV2KeysError.element = error
        onDone()
    }
}
