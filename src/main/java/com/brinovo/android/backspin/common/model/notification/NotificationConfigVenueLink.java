/*
 * Typed link from a notification config to a venue. getParent reads a transient field that
 * serialization skips, so it is null after loading until setParent is called, and setParent also
 * hands the parent to Link.
 */
package com.brinovo.android.backspin.common.model.notification;

import com.brinovo.android.backspin.common.model.Link;
import com.brinovo.android.backspin.common.model.venue.Venue;

/**
 * Link to a venue that triggers a notification config.
 */
public class NotificationConfigVenueLink extends Link<NotificationConfig, Venue> {

    private transient NotificationConfig parent;

    public NotificationConfigVenueLink() {
    }

    public NotificationConfigVenueLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public NotificationConfig getParent() {
        return parent;
    }

    @Override
    public void setParent(NotificationConfig parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
