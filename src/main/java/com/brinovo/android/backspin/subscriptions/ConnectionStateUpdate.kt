/*
 * Immutable connection-state event whose isConnected just reports the flag given at construction.
 */
package com.brinovo.android.backspin.subscriptions

class ConnectionStateUpdate(val connected: Boolean) : ConnectionStateEvent {

    override fun isConnected(): Boolean = connected

}
