package com.brinovo.android.backspin.subscriptions;

/**
 * Common type of the events that subscriptions deliver.
 */
public interface BaseEvent {
}
