/*
 * Links a region to a neighbouring region, so parent and child share a type. The parent field is
 * transient and is not serialized; setParent sets it and Link's copy.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Link to a neighbouring region of a region.
 */
public class RegionNeighbourLink extends Link<Region, Region> {

    private transient Region parent;

    public RegionNeighbourLink() {
    }

    public RegionNeighbourLink(String childId, String childType, int scopeId) {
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
