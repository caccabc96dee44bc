/*
 * An event that reports through isConnected whether a connection is currently established.
 */
package com.brinovo.android.backspin.subscriptions;

public interface ConnectionStateEvent extends BaseEvent
{
    boolean isConnected();
}
