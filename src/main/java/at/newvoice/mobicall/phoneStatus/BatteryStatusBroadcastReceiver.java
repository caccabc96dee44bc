package at.newvoice.mobicall.phoneStatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ch.newvoice.mobicall.log.L;

/**
 * Listener for battery status changes (charger plugged or unplugged, battery low or okay again).
 * <p/>
 * Calls phone status service to update status in central.
 */
class BatteryStatusBroadcastReceiver extends BroadcastReceiver {

    private final PhoneStatusService phoneStatusService;

    public BatteryStatusBroadcastReceiver(PhoneStatusService phoneStatusService) {
        this.phoneStatusService = phoneStatusService;
    }

    void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);

        this.phoneStatusService.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        L.i("Battery Status broadcast received: " + intent.getAction());
        this.phoneStatusService.onBatteryStatusChanged();
    }
}
