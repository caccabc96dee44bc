/*
 * Holds a subscription's type, scope and callbacks; close notifies its owner and then clears both
 * callbacks, so a second close does nothing.
 */
package com.brinovo.android.backspin.subscriptions

class SubscriptionImpl<T>(var eventClass: Class<T>, var scope: String) : Subscription {
    var onClosed: (() -> Unit)? = null

    var onMessage: ((String) -> Unit)? = null

    override fun close() {
        onClosed?.invoke()
        onClosed = null
        onMessage = null
    }
}
