/*
 * Runs use case jobs on a thread pool and posts their success or error callbacks to the main
 * looper, so callers get results on the main thread.
 */
package com.brinovo.android.backspin.common.utils.usecase

import android.os.Handler
import android.os.Looper
import com.brinovo.android.backspin.common.data.error.DataError
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Allows tasks to be scheduled
 */
class UseCaseThreadPoolScheduler : UseCaseScheduler {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * With 4 processors this gives 16 core threads and a 16-slot queue, then up to 32 threads once
     * the queue fills; idle extra threads exit after 60 seconds, and further jobs are rejected.
     */
    private var threadPoolExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
        POOL_SIZE,
        MAX_POOL_SIZE,
        TIMEOUT.toLong(),
        TimeUnit.SECONDS,
        ArrayBlockingQueue(POOL_SIZE)
    )

    override fun execute(runnable: Runnable) {
        threadPoolExecutor.execute(runnable)
    }

    override fun <V : UseCase.ResponseValue> notifyResponse(response: V, useCaseCallback: UseCase.UseCaseCallback<V>) {
        handler.post { useCaseCallback.onSuccess(response) }
    }

    override fun <V : UseCase.ResponseValue> onError(error: DataError, useCaseCallback: UseCase.UseCaseCallback<V>) {
        handler.post { useCaseCallback.onError(error) }
    }

    companion object {

        val POOL_SIZE = Runtime.getRuntime().availableProcessors() * 4
        val MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 8
        val TIMEOUT = 60
    }

}
