package ch.newvoice.mobicall.util;

import android.location.Location;

/**
 * Callback to be informed about new location fixes.
 */
public interface GPSHandlerInterface
{
	/**
	 * Called only after a fix replaced the previous one, with that new fix.
	 */
	void onNewFix(Location currentLocation);
}
