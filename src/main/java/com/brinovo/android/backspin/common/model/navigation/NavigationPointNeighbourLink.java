/*
 * Links one navigation point to a neighbouring one, so parent and child have the same type. The
 * parent is held in a transient field that is not serialized; setParent fills it and passes it to
 * Link.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Link to a neighbouring navigation point of a navigation point.
 */
public class NavigationPointNeighbourLink extends Link<NavigationPoint, NavigationPoint> {

    private transient NavigationPoint parent;

    public NavigationPointNeighbourLink() {
    }

    public NavigationPointNeighbourLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public NavigationPoint getParent() {
        return parent;
    }

    @Override
    public void setParent(NavigationPoint parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
