/*
 * A callback that receives events of one BaseEvent subtype through onEventReceived.
 */
package com.brinovo.android.backspin.subscriptions;

public interface EventListener<T extends BaseEvent>
{
    void onEventReceived(T event);
}
