package at.newvoice.mobicall.location;

import android.location.Location;

/**
 * Implemented by classes that want to receive location updates.
 */
public interface OnLocationUpdateListener {
	/**
	 * Called when a new location was received.
	 */
	void onNewLocation(Location newLocation);
}
