package com.brinovo.android.backspin.common.model.collection;

import com.brinovo.android.backspin.common.model.venue.VenueOffer;

/**
 * The VenueOffer models of a root scope with their modification stamp.
 */
public class VenueOffers extends RootScopeDataCollection<VenueOffer> {
}
