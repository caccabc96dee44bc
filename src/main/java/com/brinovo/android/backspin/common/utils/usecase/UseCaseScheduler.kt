package com.brinovo.android.backspin.common.utils.usecase

import com.brinovo.android.backspin.common.data.error.DataError

/**
 * Runs use cases and hands their results to the callbacks.
 */
interface UseCaseScheduler {

    fun execute(runnable: Runnable)

    fun <V : UseCase.ResponseValue> notifyResponse(response: V, useCaseCallback: UseCase.UseCaseCallback<V>)

    fun <V : UseCase.ResponseValue> onError(error: DataError, useCaseCallback: UseCase.UseCaseCallback<V>)
}
