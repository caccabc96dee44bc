/*
 * Implements Communication over a STOMP client on an OkHttp websocket. openConnection installs a
 * lifecycle listener and connects with the user-token header. start maps a subscription to its
 * topic and stores the returned StompSubscription under that subscription, and stop later disposes
 * it. Incoming frames are handed unparsed to the subscription's onMessage.
 */
package com.brinovo.android.backspin.subscriptions

import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.network.stomp.LifecycleEvent
import com.brinovo.android.backspin.common.network.stomp.OkHttpConnectionProvider
import com.brinovo.android.backspin.common.network.stomp.StompClient
import com.brinovo.android.backspin.common.network.stomp.StompHeader
import com.brinovo.android.backspin.common.network.stomp.StompMessage
import com.brinovo.android.backspin.common.network.stomp.StompSubscription
import okhttp3.OkHttpClient

class Stomp(val webSocketUrl: String,
            val okHttpClientBuilder: OkHttpClient,
            val userToken: String) : Communication {

    private val stompClient = StompClient(OkHttpConnectionProvider(webSocketUrl, okHttpClientBuilder), HEART_BEAT_INTERVAL)

    private val subscriptions = linkedMapOf<SubscriptionImpl<*>, StompSubscription>()

    override fun openConnection(onStateChange: (Boolean) -> Unit, onError: (Error) -> Unit) {
        // Any lifecycle type other than OPENED or CLOSED is reported as an error carrying the
        // event's exception.
        fun onLifecycleEvent(event: LifecycleEvent) {
            when (event.type) {
                LifecycleEvent.Type.OPENED -> onStateChange(true)
                LifecycleEvent.Type.CLOSED -> onStateChange(false)
                else -> onError(Error("stomp library exception", event.exception))
            }
        }
        // Skips a second connect while already connected or connecting, so repeated calls from
        // Subscriptions.create do not open another connection.
        if (stompClient.isConnected || stompClient.isConnecting) {
            Logger.Network.w("open connection already called")
        } else {
            stompClient.setLifecycleListener { onLifecycleEvent(it) }
            stompClient.connect(listOf(StompHeader("x-brinovo-user-token", userToken)))
        }
    }

    override fun closeConnection() {
        stompClient.disconnect()
    }

    override fun start(subscription: SubscriptionImpl<*>) {
        try {
            // An event class with no entry in stompTopicTypeMapping fails the !! and lands in the
            // catch, so it is logged and never registered.
            val topic = stompTopicTypeMapping[subscription.eventClass]!!(subscription)
            subscriptions[subscription] = stompClient.topic(topic) { handleMessage(subscription, it) }
        } catch (e: Exception) {
            Logger.Network.e("can not subscribe to ${subscription.eventClass.simpleName}", e)
        }

    }

    override fun stop(subscription: SubscriptionImpl<*>) {
        // For an unknown subscription the lookup yields null and remove does nothing.
        subscriptions[subscription]?.dispose()
        subscriptions.remove(subscription)
    }

    private fun handleMessage(subscription: SubscriptionImpl<*>, message: StompMessage) {
        subscription.onMessage?.invoke(message.payload)
    }

}
