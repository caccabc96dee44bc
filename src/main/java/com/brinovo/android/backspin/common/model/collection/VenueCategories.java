package com.brinovo.android.backspin.common.model.collection;

import com.brinovo.android.backspin.common.model.venue.VenueCategory;

/**
 * The VenueCategory models of a root scope with their modification stamp.
 */
public class VenueCategories extends RootScopeDataCollection<VenueCategory> {
}
