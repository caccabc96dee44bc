/*
 * Typed link from a region to a level. getParent reads a transient field, so after deserialising
 * it is null until setParent runs again, which also informs Link.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Link to the level a region lies on.
 */
public class RegionLevelLink extends Link<Region, Level> {

    private transient Region parent;

    public RegionLevelLink() {
    }

    public RegionLevelLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public Region getParent() {
        return parent;
    }

    @Override
    public void setParent(Region parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
