/*
 * Gives a use case its request values and a wrapped callback, then queues it on a scheduler, which
 * delivers its results through its own notify methods. execute sets requestValues and
 * useCaseCallback before queueing, because run reads them on a worker thread. A shared instance is
 * built lazily with a thread-pool scheduler and is rebuilt on the next getInstance call after
 * clearInstance.
 */
package com.brinovo.android.backspin.common.utils.usecase

import com.brinovo.android.backspin.common.data.error.DataError
import java.lang.ref.WeakReference

/**
 * Runs [UseCase]s on a [UseCaseScheduler].
 */
class UseCaseHandler(private val useCaseScheduler: UseCaseScheduler) {

    fun <T : UseCase.RequestValues, R : UseCase.ResponseValue> execute(
        useCase: UseCase<T, R>,
        values: T,
        callback: UseCase.UseCaseCallback<R>
    ) {
        useCase.requestValues = values
        // Wrapping the caller's callback sends success and error through the scheduler instead of
        // calling back directly on the worker thread.
        useCase.useCaseCallback = ForwardingCallback(callback, this)

        val ref = WeakReference(useCase)
        useCaseScheduler.execute(Runnable {
            if (ref.get() != null) {
                useCase.run()
            }
        })
    }

    private fun <V : UseCase.ResponseValue> notifyError(error: DataError, useCaseCallback: UseCase.UseCaseCallback<V>) {
        useCaseScheduler.onError(error, useCaseCallback)
    }

    fun <V : UseCase.ResponseValue> notifyResponse(response: V, useCaseCallback: UseCase.UseCaseCallback<V>) {
        useCaseScheduler.notifyResponse(response, useCaseCallback)
    }

    private class ForwardingCallback<V : UseCase.ResponseValue>(
        private val callback: UseCase.UseCaseCallback<V>, private val useCaseHandler: UseCaseHandler
    ) : UseCase.UseCaseCallback<V> {

        override fun onSuccess(response: V) {
            useCaseHandler.notifyResponse(response, callback)
        }

        override fun onError(error: DataError) {
            useCaseHandler.notifyError(error, callback)
        }
    }

    companion object {

        private var instance: UseCaseHandler? =  null
        private var needNewInstance = true

        @JvmStatic fun getInstance(): UseCaseHandler {
            if (needNewInstance) {
                instance = UseCaseHandler(UseCaseThreadPoolScheduler())
                needNewInstance = false
            }
            return instance!!
        }

        /**
         * Only marks the instance stale; the old handler stays referenced until the next
         * getInstance call replaces it.
         */
        fun clearInstance() {
            needNewInstance = true
        }

    }
}
