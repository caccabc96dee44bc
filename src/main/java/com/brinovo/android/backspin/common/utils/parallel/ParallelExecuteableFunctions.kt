/*
 * Extension functions that start every callback-style task in a list and fire one completion
 * callback once all tasks have reported back, tallied in local counters.
 */
package com.brinovo.android.backspin.common.utils.parallel

fun List<(onFail: () -> Unit, onSuccess: () -> Unit) -> Unit>.parallel(atLeastOneFailed: () -> Unit, allSucceeded: () -> Unit) {
    var successes = 0
    var failures = 0

    val checkDone = {
        if(successes + failures == size) {
            if(failures == 0) allSucceeded()
            else atLeastOneFailed()
        }
    }

    for (f in this) f({ failures++; checkDone() }, { successes++; checkDone() })
}

fun List<(onFinish: () -> Unit) -> Unit>.parallel(afterLastFinish: () -> Unit) {
    var finished = 0

    val onFinish = {
        finished++
        if (finished == size) {
            afterLastFinish()
        }
    }

    for (f in this) f({ onFinish() })
}
