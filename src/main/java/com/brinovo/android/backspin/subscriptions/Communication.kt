/*
 * Shared transport constants plus the contract that Subscriptions uses to open and close the
 * connection and to start or stop topics.
 */
package com.brinovo.android.backspin.subscriptions

val HEART_BEAT_INTERVAL = 10 * 1000L

/**
 * Example: a subscription with scope "abc" gives the topic "/user/trackable/position/abc".
 */
val stompTopicTypeMapping: Map<Class<*>, (SubscriptionImpl<*>) -> String> = mapOf(
    TrackablePositionUpdate::class.java to { s -> "/user/trackable/position/${s.scope}" }
)

interface Communication {
    fun openConnection(onStateChange: (Boolean) -> Unit, onError: (Error) -> Unit)
    fun closeConnection()
    fun start(subscription: SubscriptionImpl<*>)
    fun stop(subscription: SubscriptionImpl<*>)
}
