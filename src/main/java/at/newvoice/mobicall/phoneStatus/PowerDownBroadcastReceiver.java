package at.newvoice.mobicall.phoneStatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ch.newvoice.mobicall.log.L;

/**
 * Listener for phone shutdown events.
 * <p/>
 * Calls phone status service to update status in central.
 */
class PowerDownBroadcastReceiver extends BroadcastReceiver {

    /**
     * The receiver is registered on this service's context, so the service unregisters it with its
     * own unregisterReceiver in onDestroy.
     */
    private final PhoneStatusService phoneStatusService;

    public PowerDownBroadcastReceiver(PhoneStatusService phoneStatusService) {
        this.phoneStatusService = phoneStatusService;
    }

    void register() {
        IntentFilter intentFilter = new IntentFilter();

        // Both shutdown actions are handled the same way: they go to onPowerDownStarted.
        intentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        intentFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");

        // Registered at runtime, so broadcasts only arrive while the service is alive.
        this.phoneStatusService.registerReceiver(this, intentFilter);
    }

    /**
     * Process broadcast received from android services.
     * Simply sends updated phone status information to server (also inclusive GPS position).
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        L.i("Power Down Status broadcast received: " + intent.getAction() + " | " + intent.getDataString());
        this.phoneStatusService.onPowerDownStarted();
    }
}
