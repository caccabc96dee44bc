/*
 * Builds one NReceiver, binds it to the given MobiService and registers it on that service for a
 * fixed set of broadcast actions. These cover app-internal actions plus system actions for screen,
 * headset, Bluetooth, Wi-Fi, battery, volume and NFC state, and hardware PTT and SOS keys.
 * Registration failures are logged rather than thrown, so the caller always gets a receiver back,
 * whether or not it was registered.
 */
package at.newvoice.mobicall;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import ch.newvoice.mobicall.log.L;

final class NReceiverRegistration {

    /**
     * Private so the class is only used through its static method.
     */
    private NReceiverRegistration() {
    }

    /**
     * registers a new {@link NReceiver} in the given service instance
     * @param service the service instance the receiver will be registered in
     * @return the new {@link NReceiver} instance
     */
    public static NReceiver registerNReceiver(MobiService service) {
        // A fresh receiver is made on every call, so calling twice registers two separate
        // receivers that each get every matching broadcast.
        NReceiver nReceiver = new NReceiver();
        // The service is set before registering because the filter includes the sticky
        // battery-changed action, whose current intent is handed to the receiver as soon as it is
        // registered.
        nReceiver.setMobiService(service);
        try {
            // One filter carries every action, so a broadcast matching any of them reaches the
            // same receiver, which must tell them apart by action.
            IntentFilter nIFilter = new IntentFilter("at.newvoice.mobicall.OUTGOING_MESSAGE");

            nIFilter.addAction("MANDOWN_NO_RESPONSE");
            nIFilter.addAction("MANDOWN_POPUP_SEND_RECOVER");
            nIFilter.addAction("NV_MSG_NOT_VALID_ANYMORE");
            nIFilter.addAction("NV_APPLICATION_LOGS");
            nIFilter.addAction("STATUS_UPDATED");
            nIFilter.addAction("PRESENCE_UPDATED");
            // Screen-off and battery-changed broadcasts reach only receivers registered at runtime
            // like this one, not manifest-declared ones.
            nIFilter.addAction(Intent.ACTION_SCREEN_OFF);
            nIFilter.addAction("NV_LOCK_SCREEN_LAUNCH");
            nIFilter.addAction("NV_BROADCAST_TAE");
            nIFilter.addAction("at.newvoice.mobicall.ALERT_REQUEST");
            nIFilter.addAction("at.newvoice.mobicall.NV_RINGTONE_RECEIVED");
            nIFilter.addAction("at.newvoice.mobicall.wear.accept");
            nIFilter.addAction("at.newvoice.mobicall.wear.reject");
            nIFilter.addAction("at.newvoice.mobicall.INTENT_ACTION_SYNC_RECORDS_WATCH");
            nIFilter.addAction("at.newvoice.mobicall.INTENT_ACTION_RECORD_UPDATED");
            nIFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
            nIFilter.addAction("at.newvoice.mobicall.INTENT_ACTION_BEACON_POSITION_CHANGED");
            nIFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            nIFilter.addAction(
                    "INTENT_ACTION_START_VIBRATION_AND_RING_IF_ACTIVE_ALARMS_EXIST");
            nIFilter.addAction("openTaskPollingStop");
            nIFilter.addAction("openTaskPollingStart");
            nIFilter.addAction("BLE_BUTTON_STATUS_UPDATE");
            nIFilter.addAction("ACTION_CHANGE_WIFI_STATE");
            nIFilter.addAction("ACTION_UPDATE_BLUETOOTH_ICON");
            nIFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            nIFilter.addAction("at.newvoice.mobicall.NEW_MESSAGE");
            nIFilter.addAction("at.newvoice.mobicall.CONNECTION_UPDATE");
            nIFilter.addAction("NV_CAMERA_ACTION_OPEN");
            nIFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            nIFilter.addAction("ACTION_REGENERATE_FCM_TOKEN");
            nIFilter.addAction("android.intent.action.PTT.up");
            nIFilter.addAction("android.intent.action.PTT.down");
            nIFilter.addAction("android.intent.action.SOS_BUTTON");
            nIFilter.addAction("com.sonim.intent.action.SOS_KEY_DOWN");
            nIFilter.addAction("com.sonim.intent.action.SOS_KEY_UP");
            nIFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            nIFilter.addAction("android.nfc.action.ADAPTER_STATE_CHANGED");
            nIFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            nIFilter.addAction("at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE");
            nIFilter.addAction("at.newvoice.mobicall.INTENT_ACTION_LOG_OTHER_PROCESS");

            // This method keeps no reference to the receiver, so unregistering it is up to whoever
            // holds the returned instance.
            service.registerReceiver(nReceiver, nIFilter);

        } catch (Exception e) {
            // Any exception, including one from registering, is only logged; the receiver is still
            // returned and then may not be registered.
            L.w("MCall", "Could not register NReceiver! Already registered? Error: " + e);
        }

        return nReceiver;
    }

}
