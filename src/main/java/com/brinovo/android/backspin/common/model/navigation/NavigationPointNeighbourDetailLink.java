/*
 * Typed link from a neighbour detail to a navigation point. The parent is kept in a transient
 * field, so it is lost on serialization and reads null after deserialising until setParent runs
 * again. setParent also hands the parent to Link.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Link to the navigation point a neighbour detail leads to.
 */
public class NavigationPointNeighbourDetailLink extends Link<NavigationPointNeighbourDetail, NavigationPoint> {

    private transient NavigationPointNeighbourDetail parent;

    public NavigationPointNeighbourDetailLink() {
    }

    public NavigationPointNeighbourDetailLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public NavigationPointNeighbourDetail getParent() {
        return parent;
    }

    @Override
    public void setParent(NavigationPointNeighbourDetail parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
