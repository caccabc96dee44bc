/*
 * Records the one event that caused a notification. Each constructor sets either the proximity
 * event or the zone event and leaves the other null, so callers find the cause by checking which
 * getter returns a non-null value.
 */
package com.brinovo.android.backspin.notification.listener;

import com.brinovo.android.backspin.proximity.model.ProximityEvent;
import com.brinovo.android.backspin.zone.model.ZoneEvent;

/**
 * This class wraps the "cause" which finally triggered a notification.
 */
public class NotificationTrigger {

	private ProximityEvent proximityEvent;

	private ZoneEvent zoneEvent;

	public NotificationTrigger(final ProximityEvent proximityEvent) {
		this.proximityEvent = proximityEvent;
	}

	public NotificationTrigger(final ZoneEvent zoneEvent) {
		this.zoneEvent = zoneEvent;
	}

	public ProximityEvent getProximityEvent() {
		return proximityEvent;
	}

	public ZoneEvent getZoneEvent() {
		return zoneEvent;
	}
}
