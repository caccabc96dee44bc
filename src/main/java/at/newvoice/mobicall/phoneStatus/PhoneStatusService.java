package at.newvoice.mobicall.phoneStatus;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.location.LocationService;

import ch.newvoice.mobicall.log.L;

/**
 * Service that provides information about the phone device (e.g. dynamic information regarding battery status)
 * and listens for changed status.
 */
public class PhoneStatusService extends Service {

    // Singleton instance of the running service
    private static PhoneStatusService INSTANCE = null;

    // used to broadcast battery status changes in runtime (phone locked etc.)
    private final BatteryStatusBroadcastReceiver batteryStatusReceiver = new BatteryStatusBroadcastReceiver(this);

    // used to broadcast power down events
    private final PowerDownBroadcastReceiver poweringDownReceiver = new PowerDownBroadcastReceiver(this);

    // Constant to avoid null pointer exceptions if battery data is queried but no battery status is available
    public static final BatteryInfo NULL_BATTERY_INFO = new BatteryInfo(-1, false, "");

    // Track if phone is powering down
    private boolean isPoweringDown = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the receivers register so that callbacks they trigger already find the
        // instance.
        INSTANCE = this;

        // register a broad cast receiver for battery status changes
        batteryStatusReceiver.register();

        // register broadcast receiver to detect power down
        poweringDownReceiver.register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        L.d("PhoneStatusService started");

        // This will stop and re-create this service if the system has to stop when running low on memory
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        L.d("PhoneStatusService service destroyed");
        super.onDestroy();

        // unregister receiver to prevent leaking
        unregisterReceiver(batteryStatusReceiver);

        // unregister broadcast receiver to avoid 'leaking' the service instance (!)
        unregisterReceiver(poweringDownReceiver);

        // remove static field for singleton instance
        INSTANCE = null;
    }

    /**
     * Static access to running service instance.
     */
    public static PhoneStatusService getInstance() {
        // Null while the service is not running, i.e. before onCreate and after onDestroy.
        return INSTANCE;
    }

    public static BatteryInfo getBatteryInformation() {
        // Read into a local once, so the null check and the call use the same reference even if
        // onDestroy clears INSTANCE in between.
        PhoneStatusService service = INSTANCE;
        if (service == null) {
            L.w("PhoneStatus service not running! Fallback to empty battery data.");
            return NULL_BATTERY_INFO;
        }
        return service.getBatteryInfo();
    }

    public static boolean isPhonePoweringDown() {
        PhoneStatusService service = INSTANCE;
        if (service == null) {
            L.w("PhoneStatus service not running! Fallback to 'not powering down'");
            return false;
        }
        return service.isPoweringDown;
    }

    /**
     * Get battery information of android device.
     */
    public BatteryInfo getBatteryInfo() {
        // Central way to get battery status and see how things are going on.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Registering a null receiver returns the current sticky battery broadcast
        Intent batteryStatus = NApplication.CONTEXT.registerReceiver(null, filter);

        // Both fallback paths return the same shared constant, so callers get a non-null value and
        // can compare against NULL_BATTERY_INFO.
        if (batteryStatus == null) {
            // no battery status might result in NULL due to emulator...
            L.w("NO battery status data available! Running in emulator? Using fallback.");
            return NULL_BATTERY_INFO;
        }

        // Provide battery value as percent value.
        int batteryPercent = (int) (batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100);

        // Charging counts as true both while charging and when full, even if the plug is neither
        // USB nor AC.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Are we charging / charged?
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        // info: how are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        // Calculate battery source
        String batteryChargeSource = usbCharge ? "USB" : acCharge ? "AC" : "";

        // Example: EXTRA_LEVEL 45 with EXTRA_SCALE 50 gives (int)(0.9 * 100) = 90.
        return new BatteryInfo(batteryPercent, isCharging, batteryChargeSource);
    }

    /**
     * Logic executed if phone status has changed.
     */
    public void onBatteryStatusChanged() {
        LocationService locationService = LocationService.getInstance();
        if (locationService == null) {
            // We are not able to refresh location until the service changed to started
            L.i("No location service running. Sending phone status update immediately without location data.");
            sendUpdateMessage();
            return;
        }

        // Send the message to the central once the location has been fetched.
        boolean fetchLocationStarted = locationService.fetchLocation(location -> sendUpdateMessage());

        // fetchLocation returns false when it will not run the callback, so the update must be
        // sent here or it would never go out.
        if (!fetchLocationStarted) {
            // send status information without location if no location can be fetched
            L.i("Location service can not fetch updates. Sending phone status update immediately without location data.");
            sendUpdateMessage();
        }
    }

    /**
     * The flag is set first so isPhonePoweringDown() already returns true for both updates below.
     */
    public void onPowerDownStarted() {
        this.isPoweringDown = true;
        // Sent at once without waiting for a location, since the device may shut down before a
        // location arrives. A second update follows if a location service is running.
        sendUpdateMessage();
        // If we have a running location service we can send an updated phone status
        LocationService locationService = LocationService.getInstance();
        if (locationService != null) {
            // Send the message to the central once the location has been fetched.
            locationService.fetchLocation(location -> sendUpdateMessage());
        }
    }

    private void sendUpdateMessage() {
        MobiService mobiService = NReceiver.getMobiService();

        // Missing service or connection manager only logs. The update is dropped and not retried.
        if (mobiService == null || mobiService.getConnectionManager() == null) {
            L.e("Can not send status update: No MobiService running or no connection manager!");
            return;
        }

        mobiService.getConnectionManager().sendPhoneStatusInformation(false);
    }

    /**
     * Empty bind implementation.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable. The service is only used in started mode through the static accessors.
        return null;
    }
}
