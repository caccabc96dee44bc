/*
 * Single-method callback interface that hands an IndoorLocation to onPositionSnapped.
 */
package com.brinovo.android.backspin.navigation.task;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;

public interface PositionSnappedListener {

	public void onPositionSnapped(IndoorLocation location);
}
