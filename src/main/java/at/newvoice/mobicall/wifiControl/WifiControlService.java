/*
 * Runs as a started, unbound service that keeps a static reference to its running instance and
 * listens to the application's shared preferences. onCreate publishes the instance, registers the
 * listener and reads the configuration once. Later changes to either poll-position key trigger a
 * reread. onDestroy clears the instance, unregisters the listener and calls cleanup.
 */
package at.newvoice.mobicall.wifiControl;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;

public class WifiControlService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String LOG_TAG = "MCALL";
	
	/**
	 * Set in onCreate and reset in onDestroy, so getInstance returns null whenever no service
	 * object is alive.
	 */
	private static WifiControlService INSTANCE = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());
	
	public static WifiControlService getInstance()
	{
		return INSTANCE;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;

        configFromSharedPreferences();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		L.d(LOG_TAG, "WifiControlService started");

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and re-registers the listener.
		return START_STICKY;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        INSTANCE = null;
        // Pairs with the registration in configFromSharedPreferences; without it the preferences
        // object would keep calling back into a destroyed service.
        NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        L.d(LOG_TAG, "WifiControlService service destroyed");
        cleanup();
    }
    
    private void configFromSharedPreferences()
	{
		SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
		// Registering before the first read means a change made right after the read is still
		// delivered.
		prefs.registerOnSharedPreferenceChangeListener(this);

		readConfigurationFromSharedPreferences(prefs);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Comparing from the literal side lets a null key simply fail both tests; every other key
        // is ignored.
        if ("cbPollPosition".equals(key) || "uiPollPositionInterval".equals(key)) {
            readConfigurationFromSharedPreferences(sharedPreferences);
        }
	}
	
	private void readConfigurationFromSharedPreferences(SharedPreferences prefs)
	{
	}

	public void cleanup() {
	}
}
