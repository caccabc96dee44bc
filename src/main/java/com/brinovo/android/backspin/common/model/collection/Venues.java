package com.brinovo.android.backspin.common.model.collection;

import com.brinovo.android.backspin.common.model.venue.Venue;

/**
 * The Venue models of a root scope with their modification stamp.
 */
public class Venues extends RootScopeDataCollection<Venue> {
}
