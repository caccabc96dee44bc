package at.newvoice.mobicall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;

/** Helpers of the device, sensor and push tests: the running service, Bluetooth on, the alarms raised. */
public final class DeviceTestHelpers {
    private DeviceTestHelpers() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bluetooth on and the Bluetooth and location permissions granted, as on a set-up phone. */
    public static BluetoothAdapter bluetoothOn() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Starts MobiService as NApplication.startServices does; it registers NReceiver. */
    public static MobiService startMobiService() {
        // The app ships no Firebase project settings; the service asks Firebase for a push token.
        if (FirebaseApp.getApps(app()).isEmpty()) {
            FirebaseApp.initializeApp(app(), new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build());
        }
        MobiService service = Robolectric.buildService(MobiService.class).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** The alarm number of the last alarm broadcast (TaeAlarmBroadcast), or -1. */
    public static int lastTae() {
        int tae = -1;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (TaeAlarmBroadcast.NV_BROADCAST_TAE.equals(intent.getAction())) {
                tae = intent.getIntExtra(TaeAlarmBroadcast.NV_BROADCAST_TAE_TYPE, -1);
            }
        }
        return tae;
    }

    /** The alarms AlarmLauncher has launched (NReceiver hands each alarm broadcast to it). */
    public static int launchedAlarms() {
        return NApplication.CONTEXT.getAlarmsLauncher().getAlarmHistory().size();
    }
}
