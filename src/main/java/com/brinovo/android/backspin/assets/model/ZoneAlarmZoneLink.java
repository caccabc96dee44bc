/*
 * Typed link from a zone alarm to a zone. getParent reads a transient field, so after
 * deserialising it returns null until setParent runs again, which also passes the parent to Link.
 */
package com.brinovo.android.backspin.assets.model;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Link to a zone a zone alarm watches.
 */
public class ZoneAlarmZoneLink extends Link<ZoneAlarm, Zone> {

    private transient ZoneAlarm parent;

    public ZoneAlarmZoneLink() {
    }

    public ZoneAlarmZoneLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public ZoneAlarm getParent() {
        return parent;
    }

    @Override
    public void setParent(ZoneAlarm parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
