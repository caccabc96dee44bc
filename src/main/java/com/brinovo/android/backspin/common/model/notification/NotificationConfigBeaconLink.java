/*
 * Typed link from a notification config to a beacon. The parent is kept in a transient field, so
 * serialization drops it and getParent returns null until setParent runs again; setParent also
 * passes the parent to Link.
 */
package com.brinovo.android.backspin.common.model.notification;

import com.brinovo.android.backspin.common.model.Link;
import com.brinovo.android.backspin.common.model.Beacon;

/**
 * Link to a beacon that triggers a notification config.
 */
public class NotificationConfigBeaconLink extends Link<NotificationConfig, Beacon> {

    private transient NotificationConfig parent;

    public NotificationConfigBeaconLink() {
    }

    public NotificationConfigBeaconLink(String childId, String childType, int scopeId) {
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
