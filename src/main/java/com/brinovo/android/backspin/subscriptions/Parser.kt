/*
 * Contract for turning a raw message string into an event object.
 */
package com.brinovo.android.backspin.subscriptions

interface Parser {
    fun <T> parseEvent(eventClass: Class<T>, message: String): T
}
