package ch.newvoice.mobicall.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.log.Log;

/**
 * Keeps the current location fix from the network and GPS providers, and counts which of the two
 * delivers more accepted fixes.
 */
public class GPSHandler {
	private static final String TAG = "GPS";

	private static final int PROV_GPS = 0;
	private static final int PROV_NET = PROV_GPS + 1;

	public static final String NV_GOT_NEW_FIX = "nvMOBICALL_GOT_NEW_FIX";

	private LocationManager m_LocationManager = null;
	private Context m_Context = null;
	private Location m_ActualFix = null;
	private String m_sBestProvider = null;
	private int m_iNetUpdates = 0;
	private int m_iGPSUpdates = 0;

	/**
	 * How many more accepted fixes one provider needs than the other before it becomes the best
	 * provider, e.g. 11 GPS fixes against 0 network fixes.
	 */
	private static final int BEST_PROV_THRESHOLD = 10;
	private boolean m_BisEnabled = false;

	private GPSHandlerInterface mCallback;

	/**
	 * Both listeners feed the same handler. Only the provider tag differs, and it decides which
	 * update counter is incremented.
	 */
	private LocationListener m_GPSLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			makeUseOfNewLocation(location, PROV_GPS); // m_ActualFix gets updated there
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private LocationListener m_NetLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			makeUseOfNewLocation(location, PROV_NET); // m_ActualFix gets updated there
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
			Log.d(TAG, "Enabled " + provider + " location");
		}

		public void onProviderDisabled(String provider) {
			Log.d(TAG, "Disabled " + provider + " location");
		}
	};

	/**
	 * The application context is stored, so this object does not keep the passed context alive.
	 */
	public GPSHandler(Context context) {
		super();
		m_LocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		m_Context = context.getApplicationContext();
	}

	public void startLocationUpdates() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// With enabledOnly true this returns null when no provider is enabled. The fallbacks below
		// then pick network first, then GPS.
		m_sBestProvider = m_LocationManager.getBestProvider(criteria, true);
		Log.d(TAG, "Initial best provider set to " + m_sBestProvider);
		try {
			if (m_LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Zero minimum time and zero distance request every update the provider delivers.
				m_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
						m_NetLocationListener);
				if (m_sBestProvider == null) m_sBestProvider = LocationManager.NETWORK_PROVIDER;
			}
			if (m_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				m_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
						m_GPSLocationListener);
				if (m_sBestProvider == null) m_sBestProvider = LocationManager.GPS_PROVIDER;
			}

			// Without any provider, no last known fix is loaded and the user gets a Toast;
			// m_ActualFix keeps its previous value.
			if (m_sBestProvider != null)
			{
				m_ActualFix = m_LocationManager.getLastKnownLocation(m_sBestProvider);
			} else {
				CharSequence text = m_Context.getString(R.string.no_location_provider);
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(m_Context, text, duration);
				toast.show();
			}

			Log.d(TAG, "Last known location:" + m_ActualFix);
			// Not reached on a SecurityException, so missing location permission does not set the
			// enabled flag.
			m_BisEnabled = true;
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception while accessing GPS");
			e.printStackTrace(Log.out);
			e.printStackTrace();
		}
	}

	public void stopLocationUpdates() {
		try {
			// Both listeners are removed, also for a provider disabled since the start; removing one
			// that was never registered does nothing. The flag is cleared unless a SecurityException
			// occurs.
			m_LocationManager.removeUpdates(m_NetLocationListener);
			m_LocationManager.removeUpdates(m_GPSLocationListener);
			m_BisEnabled = false;
		} catch (SecurityException e) {
			Log.e(TAG, "Could not stop location updates");
			e.printStackTrace();
			e.printStackTrace(Log.out);
		}
	}

	/**
	 * @param callback
	 *            A callback to be called whenever a new fix is acquired
	 */
	public void setCallback(GPSHandlerInterface callback) {
		mCallback = callback;
	}

	/**
	 * Takes a new location as the current fix if it is better than the current one
	 * 
	 * @param location
	 *            The new location
	 * @param provider
	 *            PROV_GPS or PROV_NET
	 */
	private void makeUseOfNewLocation(@NonNull Location location, int provider)
	{
		if (isBetterLocation(location, m_ActualFix))
		{
			Log.d(TAG, "Got a new better fix " + location);

			m_ActualFix = location; // Update the current fix

			if (mCallback != null) { // Inform our callback about the new fix
				mCallback.onNewFix(m_ActualFix);
			}

			// Only accepted fixes count toward the provider switch in checkBestProvider.
			if (provider == PROV_GPS) {
				m_iGPSUpdates++;
			} else {
				m_iNetUpdates++;
			}

			checkBestProvider();
		} else {
			Log.d(TAG, "Discarded the new fix " + location);
		}
		// The broadcast goes out for every incoming fix, including discarded ones.
		Utils.broadCastAction(NV_GOT_NEW_FIX);
	}

	/**
	 * Method to adjust the best provider over time
	 */
	private void checkBestProvider()
	{
		// Switches only between "network" and "gps". With GPS at 15 and network at 3, the
		// difference of 12 exceeds 10, so network gives way to GPS.
		if (m_iGPSUpdates - m_iNetUpdates > BEST_PROV_THRESHOLD && m_sBestProvider.compareTo("network") == 0)
		{
			m_sBestProvider = LocationManager.GPS_PROVIDER;
			Log.d(TAG, "Best provider changed to " + m_sBestProvider);
		} else if (m_iNetUpdates - m_iGPSUpdates > BEST_PROV_THRESHOLD && m_sBestProvider.compareTo("gps") == 0) {
			m_sBestProvider = LocationManager.NETWORK_PROVIDER;
			Log.d(TAG, "Best provider changed to " + m_sBestProvider);
		}
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new one
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			Log.d(TAG, "Better location, we had nothing before");
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// timeDelta is in milliseconds, so 1000 * 30 is 30 seconds.
		boolean isSignificantlyOlder = timeDelta < 1000 * 30; // Less than 30 sec newer than the current fix
		boolean isNewer = timeDelta > currentBestLocation.getTime();

		if (isNewer) {
			Log.d(TAG, "Better location, isNewer");
			return true;
		} else if (isSignificantlyOlder) {
			Log.d(TAG, "Worse location, isSignificantlyOlder");
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// The accuracy checks are only logged, the new location is used in any case
		if (isMoreAccurate) {
			Log.d(TAG, "Better location, isMoreAccurate");
		} else if (!isLessAccurate) {
			Log.d(TAG, "Better location, isNewer && !isLessAccurate");
		} else if (!isSignificantlyLessAccurate && isFromSameProvider) {
			Log.d(TAG, "Better location, isNewer && !isSignificantlyLessAccurate && isFromSameProvider");
		}
		return true;
	}

	/**
	 * Checks whether two providers are the same
	 * 
	 * @param provider1
	 * @param provider2
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public Location getLocation() {
		return m_ActualFix;
	}

	public boolean isEnabled() {
		return m_BisEnabled;
	}

	/**
	 * Get if a location source is actually enabled
	 * 
	 * @param context
	 * @return true if either location source is turned on
	 */
	public static boolean isAndroidLocationEnabled(Context context)
	{
		boolean gps_enabled = false;
		boolean network_enabled = false;

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Each provider is checked in its own try, so a failure on one still lets the other be
		// checked.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ignored) {
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ignored) {
		}

		return gps_enabled || network_enabled;
	}
}
