/*
 * Helpers that check for the main thread and either post a Runnable to the main looper or run it
 * inline on the calling thread.
 */
package com.brinovo.android.backspin.common.utils.android

import android.os.Handler
import android.os.Looper

fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

fun runOnMainThread(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable)

fun runOnMainThreadOrExecute(onMainThread: Boolean, runnable: Runnable){
    if(onMainThread) runOnMainThread(runnable) else runnable.run()
}
