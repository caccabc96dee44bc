/*
 * Link with a Venue parent and a VenueCategory child; setParent passes the parent on to Link and
 * also keeps it in a field typed as Venue, which getParent returns.
 */
package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Link to a category of a venue.
 */
public class VenueCategoryLink extends Link<Venue, VenueCategory> {

    /**
     * Transient, so serializers that honour the modifier leave it out, and it stays null until
     * setParent is called.
     */
    private transient Venue parent;

    public VenueCategoryLink() {
    }

    public VenueCategoryLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public Venue getParent() {
        return parent;
    }

    @Override
    public void setParent(Venue parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
