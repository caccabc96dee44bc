package com.brinovo.android.backspin.common.utils.usecase

import com.brinovo.android.backspin.common.data.error.DataError

abstract class UseCase<Q : UseCase.RequestValues, P : UseCase.ResponseValue> {
    //TODO: make private, thats really hacky
    lateinit var requestValues: Q
    /**
     * UseCaseHandler.execute sets both before run(); reading them earlier throws.
     */
    lateinit var useCaseCallback: UseCaseCallback<P>

    internal fun run() {
        executeUseCase(requestValues)
    }

    /**
     * Runs on the scheduler's thread; report the result through useCaseCallback.
     */
    protected abstract fun executeUseCase(requestValues: Q)

    /**
     * Data passed to a request.
     */
    interface RequestValues

    /**
     * Data received from a request
     */

    interface ResponseValue

    interface UseCaseCallback<R> {
        fun onSuccess(response: R)
        fun onError(error: DataError)
    }
}
