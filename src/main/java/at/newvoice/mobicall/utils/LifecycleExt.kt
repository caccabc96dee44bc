/*
 * Two LifecycleOwner extensions observe LiveData of Event through EventObserver; one passes the
 * unhandled content to the body, the other only signals that it arrived.
 */
package at.newvoice.mobicall.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

fun <T, L : LiveData<Event<T>>> LifecycleOwner.eventObserve(liveData: L, body: (T) -> Unit) =
  liveData.observe(this, EventObserver(body))

fun <T, L : LiveData<Event<T>>> LifecycleOwner.eventObserve(liveData: L, body: () -> Unit) =
  liveData.observe(this, EventObserver { body() })
