package com.brinovo.android.backspin.assets.model;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Links a zone alert to one of its zones.
 */
public class ZoneAlertZoneLink extends Link<ZoneAlert, Zone> {

    private transient ZoneAlert parent;

    public ZoneAlertZoneLink() {
    }

    public ZoneAlertZoneLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public ZoneAlert getParent() {
        return parent;
    }

    @Override
    public void setParent(ZoneAlert parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
