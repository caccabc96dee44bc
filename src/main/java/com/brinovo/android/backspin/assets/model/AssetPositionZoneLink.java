/*
 * Typed link from an asset position to a zone. The parent sits in a transient field, so a
 * serializer that honours transient drops it.
 */
package com.brinovo.android.backspin.assets.model;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Link to a zone an asset position lies in.
 */
public class AssetPositionZoneLink extends Link<AssetPosition, Zone> {

    private transient AssetPosition parent;

    public AssetPositionZoneLink() {
    }

    public AssetPositionZoneLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public AssetPosition getParent() {
        return parent;
    }

    @Override
    public void setParent(AssetPosition parent) {
        // Hands the parent to Link as well, so the base class and getParent stay in agreement.
        super.setParent(parent);
        this.parent = parent;
    }
}
