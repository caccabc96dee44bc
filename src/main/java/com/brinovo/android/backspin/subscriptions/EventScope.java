package com.brinovo.android.backspin.subscriptions;

/**
 * Which trackables a subscription listens to; created through EventScopes.
 */
public interface EventScope {
}
