package com.brinovo.android.backspin.subscriptions;

/**
 * An open event subscription.
 */
public interface Subscription {
    void close();
}
