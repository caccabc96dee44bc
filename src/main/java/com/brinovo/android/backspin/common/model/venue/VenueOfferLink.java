/*
 * Link with a VenueOffer parent and a Venue child; setParent passes the parent on to Link and also
 * keeps it in a field typed as VenueOffer, which getParent returns.
 */
package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.Link;

/**
 * Link to a venue an offer is valid in.
 */
public class VenueOfferLink extends Link<VenueOffer, Venue> {

    /**
     * Transient, so serializers that honour the modifier leave it out, and it stays null until
     * setParent is called.
     */
    private transient VenueOffer parent;

    public VenueOfferLink() {
    }

    public VenueOfferLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public VenueOffer getParent() {
        return parent;
    }

    @Override
    public void setParent(VenueOffer parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
