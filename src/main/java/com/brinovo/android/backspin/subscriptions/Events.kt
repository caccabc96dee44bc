/*
 * Maps each public event interface to the concrete class that implements it.
 */
package com.brinovo.android.backspin.subscriptions

val apiTypeMapping: Map<Class<*>, Class<*>> = mapOf(
    TrackingEvent::class.java to TrackablePositionUpdate::class.java,
    ConnectionStateEvent::class.java to ConnectionStateUpdate::class.java
)
