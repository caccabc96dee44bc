/*
 * Connects one Blutrak Bluetooth button chosen in the preferences, turns its short and long
 * presses into alarm broadcasts, and lets the service make it ring or stop ringing. connect checks
 * the enabling preference, then connectBlutrakButton creates the device once and registers the
 * state, key-press and device-info listeners. mBlutrakDevice is the shared state: ringAndVibrate
 * and stopRingAndVibration do nothing until it exists and is connected, and hasDevice reports
 * whether it was created.
 */
package at.newvoice.mobicall;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;

import ch.newvoice.mobicall.log.L;

import com.talberel.blutrak.blutraksdk.Bluetooth.BlutrakDevice;
import com.talberel.blutrak.blutraksdk.Bluetooth.BlutrakOperationCompleteListener;
import com.talberel.blutrak.blutraksdk.Bluetooth.DeviceInformationReadListener;
import com.talberel.blutrak.blutraksdk.Bluetooth.KeyPressListener;
import com.talberel.blutrak.blutraksdk.DeviceManager;
import com.talberel.blutrak.blutraksdk.Model.BlutrakDeviceInfo;

class BluetrakControl
{
    private final MobiService mMobiService;
    /**
     * Stays null until connectBlutrakButton finds both name and MAC; within this class it is only
     * ever assigned there.
     */
    private BlutrakDevice mBlutrakDevice = null;

    BluetrakControl(MobiService service)
    {
        mMobiService = service;
    }

    public void connect(SharedPreferences m_settings)
    {
        // The default is false, so the button stays off until the preference is set.
        if (!m_settings.getBoolean("useBlutrakButton", false)) {
            return;
        }

        connectBlutrakButton(m_settings);
    }

    private void connectBlutrakButton(SharedPreferences m_settings)
    {
        String blutrakName = m_settings.getString("nvBlutrakName", null);
        String blutrakMac = m_settings.getString("nvBlutrakMACaddr", null);

        // Both the name and the MAC must be stored; if either is missing, no device is created and
        // a toast is shown instead.
        if (blutrakName != null && blutrakMac != null) {
            // Makes repeated connect calls no-ops once a device exists, so the listeners below are
            // registered only once.
            if (mBlutrakDevice != null) {
                return;
            }

            L.d("connect to bluetrak button " + blutrakName + " with mac " + blutrakMac);

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means there is no Bluetooth hardware. The user is asked only when an
            // adapter exists but is off, and the device is created either way.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                mMobiService.askUserToEnableBluetooth();
            }

            mBlutrakDevice = DeviceManager.createDevice(blutrakMac, blutrakName, mMobiService.getApplicationContext());
            mBlutrakDevice.connect(true);

            // Only Connected and Disconnected show a toast; any other state is ignored.
            mBlutrakDevice.addConnectionStateChangeListener((device, newState) -> {
                switch (newState) {
                    case Connected:
                        Toast.makeText(mMobiService, String.format(mMobiService.getString(R.string.blutrack_connected), blutrakName), Toast.LENGTH_LONG).show();
                        break;
                    case Disconnected:
                        Toast.makeText(mMobiService, String.format(mMobiService.getString(R.string.blutrack_disconnected), blutrakName), Toast.LENGTH_LONG).show();
                        break;
                }
            });
            mBlutrakDevice.addKeyPressListener(new KeyPressListener() {
                @Override
                public void onShortPress(BlutrakDevice blutrakDevice) {
                    L.d("MCALL", "Short press on Blutrak: " + blutrakDevice.getDeviceAlias());
                    // The preference is read at each press rather than at connect time, so
                    // changing it takes effect without reconnecting. A short press is off by
                    // default, while a long press is on by default.
                    if (m_settings.getBoolean("useBlutrakSinglePress", false)) {
                        TaeAlarmBroadcast.send(160, NApplication.CONTEXT);
                    }
                }

                @Override
                public void onLongPress(BlutrakDevice blutrakDevice) {
                    L.d("MCALL", "Long press on Blutrak: " + blutrakDevice.getDeviceAlias());
                    if (m_settings.getBoolean("useBlutrakLongPress", true)) {
                        TaeAlarmBroadcast.send(161, NApplication.CONTEXT);
                    }
                }
            });
            // The device info is only logged, and a failed read is ignored.
            mBlutrakDevice.readDeviceInfo(new DeviceInformationReadListener() {
                @Override
                public void onDeviceInformationReady(BlutrakDeviceInfo deviceInfo) {
                    L.d("TAG", "Connected to Blutrack with firmware version " + deviceInfo.getFirmwareVersion() + " and " + deviceInfo.getBatteryPercentage() + "% battery");
                }

                @Override
                public void onReadFailed(int i) {

                }
            });
        } else {
            Toast.makeText(mMobiService, R.string.blutrak_not_configured, Toast.LENGTH_LONG).show();
        }
    }

    public void ringAndVibrate()
    {
        // Skips silently when no device was created or it is not connected.
        if (mBlutrakDevice == null || !mBlutrakDevice.isConnected()) {
            return;
        }

        L.d("MCALL", "Try to ring on Blutrak device");

        // The ring request is posted to the main thread, so this method returns before it is sent.
        // Its result is only logged.
        new Handler(Looper.getMainLooper()).post(() -> mBlutrakDevice.ring(new BlutrakOperationCompleteListener() {
            @Override
            public void onSuccess() {
                L.d("MCALL", "Blutrak device started ringing");
            }

            @Override
            public void onFail(int errorCode) {
                L.e("MCALL", "Could not start ringing on Blutrak device");
            }
        }));
    }

    public void stopRingAndVibration() {
        if (mBlutrakDevice == null || !mBlutrakDevice.isConnected()) {
            return;
        }

        mBlutrakDevice.stopRinging(new BlutrakOperationCompleteListener() {
            @Override
            public void onSuccess() {
                L.d("MCALL", "Blutrak device stopped ringing");
            }

            @Override
            public void onFail(int errorCode) {
                L.e("MCALL", "Could not stop ringing on Blutrak device");
            }
        });
    }

    /**
     * Returns true once a device was created, even while it is disconnected.
     */
    public boolean hasDevice() {
        return mBlutrakDevice != null;
    }
}
