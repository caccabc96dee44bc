package com.brinovo.android.backspin.subscriptions

import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.utils.android.HandlerScheduler
import com.brinovo.android.backspin.common.utils.android.runOnMainThread

class Subscriptions(
    private val parser: Parser,
    private val communication: Communication,
    val reconnectionInterval: Long = 2000L
) {

    private fun onConnectionStateChanged(connected: Boolean) {
        // A successful open cancels any pending reconnect attempt.
        if (connected) reconnectionScheduler.stop()
        // Connection-state listeners get the flag as "true"/"false", parsed back in create.
        subscriptions.filter { it.eventClass == ConnectionStateUpdate::class.java }
            .forEach { it.onMessage?.invoke(connected.toString()) }
    }

    private fun onCommunicationError(error: Error) {
        // Retries after reconnectionInterval (2000 ms by default); repeat is false, so each error
        // schedules one attempt.
        reconnectionScheduler.start()
    }

    internal val reconnectionScheduler = HandlerScheduler(reconnectionInterval, repeat = false, block = ::connect)
    internal val subscriptions = mutableListOf<SubscriptionImpl<*>>()

    fun closeAll() {
        // Copy first, because close removes entries from this list through onClosed.
        subscriptions.toList().forEach { it.close() }
    }

    fun connect() {
        communication.openConnection(::onConnectionStateChanged, ::onCommunicationError)
    }

    fun <T> create(eventClass: Class<T>, scope: String, onEvent: (T) -> Unit): SubscriptionImpl<T> {
        val subscription = SubscriptionImpl(eventClass, scope)
        subscription.onClosed = { removeSubscription(subscription) }

        // Connection-state subscriptions only listen: they neither open the connection nor
        // subscribe to a topic.
        if (eventClass == ConnectionStateUpdate::class.java) {
            subscription.onMessage = { message ->
                val connected = message.toBoolean()
                val eventConnection = ConnectionStateUpdate(connected)
                runOnMainThread {
                    @Suppress("UNCHECKED_CAST")
                    onEvent(eventConnection as T)
                }
            }
            subscriptions.add(subscription)
        } else {
            subscription.onMessage = { message ->
                try {
                    val event = parser.parseEvent(eventClass, message)
                    runOnMainThread { onEvent(event) }
                } catch (e: Exception) {
                    Logger.Network.e("json from subscription could not be parsed into type: ${eventClass.simpleName}")
                }
            }

            subscriptions.add(subscription)
            // Safe to repeat; Stomp ignores connect while already open or opening.
            connect()
            communication.start(subscription)
        }
        return subscription
    }

    private fun removeSubscription(subscription: SubscriptionImpl<*>) {
        communication.stop(subscription)
        subscriptions.remove(subscription)
        // Only connection-state listeners left: no need to keep the connection open
        if (subscriptions.all { it.eventClass == ConnectionStateUpdate::class.java }) {
            communication.closeConnection()
            reconnectionScheduler.stop()
        }
    }
}
