package com.brinovo.android.backspin.common.model.collection;

import com.brinovo.android.backspin.common.model.Beacon;

/**
 * The Beacon models of a root scope with their modification stamp.
 */
public class Beacons extends RootScopeDataCollection<Beacon> {
}
