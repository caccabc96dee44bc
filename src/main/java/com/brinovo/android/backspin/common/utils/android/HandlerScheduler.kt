/*
 * Runs a function on the main thread after a delay, once or repeatedly: start posts the runnable,
 * each run posts itself again when repeat is set, and stop raises the cancelled flag and removes
 * the pending post.
 */
package com.brinovo.android.backspin.common.utils.android

import android.os.Handler
import android.os.Looper

class HandlerScheduler(
    val delay: Long,
    val repeat: Boolean,
    val function: () -> Unit
) {
    var isCancelled = true

    val handler = Handler(Looper.getMainLooper())
    val runnable = Runnable {
        // The flag starts true, so the runnable does nothing unless start has run and stop has not
        // been called since.
        if (isCancelled) return@Runnable

        function()

        if (repeat) {
            start()
        }
    }

    fun start() {
        isCancelled = false
        handler.postDelayed(runnable, delay)
    }

    fun stop() {
        isCancelled = true
        handler.removeCallbacks(runnable)
    }

}
