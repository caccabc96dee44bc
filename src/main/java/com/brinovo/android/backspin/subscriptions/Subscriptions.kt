/*
 * Manages the live subscriptions over one Communication. create registers a subscription, opens
 * the connection and starts its topic. Closing a subscription stops it and shuts the connection
 * once only connection-state listeners remain. Connection-state listeners are never sent to the
 * transport; they receive "true" or "false" strings from the lifecycle callback. A transport error
 * arms a one-shot reconnect timer, and a successful open cancels it.
 */
package com.brinovo.android.backspin.subscriptions

import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.utils.android.HandlerScheduler
import com.brinovo.android.backspin.common.utils.android.runOnMainThread
import android.util.Log
import com.brinovo.android.backspin.common.config.DataConfig
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import di.ServiceProvider
import okhttp3.OkHttpClient

class Subscriptions(
    private val parser: Parser,
    private val communication: Communication,
    val reconnectionInterval: Long = 2000L
) {

    private fun onConnectionStateChanged(connected: Boolean) {
        // A pending reconnect is cancelled only on open; a disconnect leaves the timer as it is.
        if (connected) reconnectionScheduler.stop()
        subscriptions.filter { it.eventClass == ConnectionStateUpdate::class.java }
            .forEach { it.onMessage?.invoke(connected.toString()) }
    }

    private fun onCommunicationError(error: Error) {
        // repeat = false, so each error schedules one connect attempt, and a further error arms it
        // again.
        reconnectionScheduler.start()
    }

    internal val reconnectionScheduler = HandlerScheduler(reconnectionInterval, repeat = false, function = ::connect)
    internal val subscriptions = mutableListOf<SubscriptionImpl<*>>()

    fun closeAll() {
        // Iterates a copy because each close removes itself from subscriptions through onClosed.
        subscriptions.toList().forEach { it.close() }
    }

    fun connect() {
        communication.openConnection(::onConnectionStateChanged, ::onCommunicationError)
    }

    fun <T> create(eventClass: Class<T>, scope: String, onEvent: (T) -> Unit): SubscriptionImpl<T> {
        val subscription = SubscriptionImpl(eventClass, scope)
        subscription.onClosed = { removeSubscription(subscription) }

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
                    // Parse failures, such as malformed JSON, are caught and logged, so that
                    // message is dropped without reaching onEvent.
                    val event = parser.parseEvent(eventClass, message)
                    runOnMainThread { onEvent(event) }
                } catch (e: Exception) {
                    Logger.Network.e("json from subscription could not be parsed into type: ${eventClass.simpleName}")
                }
            }

            subscriptions.add(subscription)
            // Called on every create; Stomp ignores the call when already connected or connecting.
            connect()
            // The subscription is added to the list before start, so a failed topic lookup in
            // Stomp still leaves it here until it is closed.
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

fun test(): List<SubscriptionImpl<*>> {
    // sequence plus toList runs all three create calls immediately, each opening or reusing the
    // connection.
    return sequence {
        val okHttpClient = ServiceProvider.createHttpClientBuilder(DataConfig("sdf", "asd")).build()
        val stomp = Stomp("wss://uat.api.example/assettracking-messaging/positions/ws/v1/websocket", okHttpClient, "TOKEN_PLACEHOLDER")
        val parser = GsonParser()
        val subscriptions = Subscriptions(parser, stomp, 2000L)

        yield(subscriptions.create(AssetPositionEntity::class.java, "/user/queue/assetpositions") {
            Log.w("TESTSUBS1", it.objectId)
        })
        yield(subscriptions.create(AssetPositionEntity::class.java, "/user/queue/assetpositions") {
            Log.w("TESTSUBS2", it.objectId)
        })
        yield(subscriptions.create(AssetZoneAlertEntity::class.java, "/user/queue/assetalerts") {
            Log.w("TESTSUBS3", "${it.assetId}: ${it.trigger}")
        })
    }.toList()
}

fun testNewBackendCommunication(
    dataConfig: DataConfig,
    okHttpClient: OkHttpClient,
    token: String,
    scope: String
) {
    val stomp = Stomp(dataConfig.webSocketUrl, okHttpClient, token)
    val subscriptions = Subscriptions(GsonParser(), stomp)
    // The returned subscription is not kept, so nothing here can close it.
    subscriptions.create(TrackablePositionUpdate::class.java, scope) {
        Log.w("TESTSUBS", "$it")
    }
}
