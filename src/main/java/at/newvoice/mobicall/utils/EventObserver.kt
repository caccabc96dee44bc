package at.newvoice.mobicall.utils

import androidx.lifecycle.Observer

/**
 * An [Observer] for [Event]s, simplifying the pattern of checking if the [T]'s content has
 * already been handled.
 *
 * [onEventUnhandledContent] is *only* called if the [Event]'s contents has not been handled.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        // A null event, or content that has already been handled, gives null here, so the callback
        // is skipped.
        event?.contentIfNotHandled?.let { value ->
            onEventUnhandledContent(value)
        }
    }
}
