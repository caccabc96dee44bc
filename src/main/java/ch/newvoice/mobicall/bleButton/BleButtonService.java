/*
 * Runs as a started Android service that keeps a Bluetooth LE connection to one button, whose
 * address and name come from shared preferences, and turns a long press on it into an alarm
 * broadcast. After connecting it walks a fixed chain: discover services, write the verification
 * value, read the battery level, then enable button notifications. Each step is launched from the
 * GATT callback of the step before, because Android runs one GATT request at a time. Connection
 * status and battery level are written back into the same preferences, and the service's own
 * preference listener turns those writes into a package-local status broadcast. Changing the
 * stored address or name tears down and reopens the connection.
 */
package ch.newvoice.mobicall.bleButton;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.log.L;

import java.util.List;
import java.util.UUID;

/**
 * Implements the preference listener so that edits to the button keys reach
 * onSharedPreferenceChanged while the service is alive, including the edits this service makes
 * itself; it is registered in onCreate and removed in onDestroy.
 */
public class BleButtonService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = "BLEBTN";

    /**
     * Local connection states, set by connect and by the GATT callback; they are separate from the
     * BluetoothProfile values the callback receives.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private int mConnectionState = STATE_DISCONNECTED;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The single GATT handle. connect creates it, disconnect keeps it so it can be reconnected,
     * and only close releases it and sets it to null; every GATT helper returns early when it is
     * null.
     */
    private BluetoothGatt mBluetoothGatt;
    private SharedPreferences mSharedPreferences;
    /**
     * Loaded in onCreate and replaced by the preference listener; connect also records the address
     * it opened.
     */
    private String mBluetoothDeviceName;
    private String mBluetoothDeviceAddress;

    /**
     * Static so other components can ask through isServiceStarted() without binding; true from the
     * first onStartCommand until onDestroy.
     */
    private static boolean isServiceStarted = false;

    public static final String BLE_BTN_MAC_KEY = "bleBtnMACKey";           // BLE Device MAC address key
    public static final String BLE_BTN_NAME_KEY = "bleBtnNameKey";         // BLE Device Name
    /**
     * Written by this service, the battery level as text such as "90%" and the status as a
     * resource string, so other screens can read them from the preferences.
     */
    public static final String BLE_BTN_BATTERY_LEVEL_KEY= "bleBtnBatteryLevelKey";
    public static final String BLE_BTN_STATUS_KEY= "bleBtnStatusKey";

    /**
     * Sent by broadcastUpdate without extras, so receivers tell events apart by action alone.
     */
    public final static String ACTION_GATT_CONNECTED = "ch.newvoice.mobicall.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ch.newvoice.mobicall.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ch.newvoice.mobicall.ble.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * Parsed once from the strings in GattAttributes so the callbacks can compare characteristic
     * UUIDs with equals.
     */
    public static final UUID UUID_BUTTON_VERIFICATION = UUID.fromString(GattAttributes.BUTTON_VERIFICATION_CHARACTERISTIC);
    public static final UUID UUID_BUTTON_NOTIFICATION = UUID.fromString(GattAttributes.BUTTON_NOTIFICATION_CHARACTERISTIC);
    public static final UUID UUID_LONG_PRESS_ACK = UUID.fromString(GattAttributes.BUTTON_LONG_PRESS_ACK_CHARACTERISTIC);
    public static final UUID UUID_BATTERY_CHARACTERISTIC = UUID.fromString(GattAttributes.BATTERY_CHARACTERISTIC);

    /**
     * Values for the writeType argument; only the long press ACK characteristic looks at it, to
     * choose which byte value to write.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_FLASH_RED_GREEN = 1;
    private static final int TYPE_CLEAR_RED_GREEN_FLASH = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Reads the stored button identity before any start command arrives, so onStartCommand can
        // connect right away.
        mSharedPreferences = NApplication.getApplicationSharedPreferences();
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        mBluetoothDeviceName = mSharedPreferences.getString(BLE_BTN_NAME_KEY, null);
        mBluetoothDeviceAddress = mSharedPreferences.getString(BLE_BTN_MAC_KEY, null);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceStarted = true;
        L.i(TAG, "BleButtonService created!");

        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        if (!initialize()) {
            L.e(TAG, "Unable to initialize Bluetooth");
            // stopSelf only asks the system to stop the service; execution goes on, and the
            // following connect returns false because mBluetoothAdapter is still null.
            stopSelf();
        }

        // connect to bluetoothDevice if address is available.
        if (this.mBluetoothDeviceAddress != null && mBluetoothDeviceAddress.length() > 0)
            connect(this.mBluetoothDeviceAddress);
        // START_STICKY asks the system to recreate the service after it is killed; a repeated
        // start with the same address reuses the existing GATT handle through connect.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isServiceStarted = false;
        L.i(TAG, "BleButtonService destroyed!");
        // After this, status writes made by the disconnect callback no longer reach the listener
        // and so produce no status broadcast.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // disconnect only starts an asynchronous request, and it does nothing once close has set
        // mBluetoothGatt to null, so it must come first.
        this.disconnect();
        // Blocks the calling thread, the main thread for service lifecycle calls, for one second
        // between disconnect and close.
        try {
            // Keep this to allow the deregistration to be done.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            L.e(e);
        }
        this.close();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A switch on a null String throws NullPointerException, so a null key is mapped to an
        // empty string that matches no case.
        if (key == null)
            key = "";
        switch (key) {
            // New address: the old handle is disconnected and closed, so connect finds
            // mBluetoothGatt null and opens a fresh connection to the new device instead of
            // reusing the old handle.
            case BLE_BTN_MAC_KEY:
                disconnect();
                close();
                this.mBluetoothDeviceAddress = sharedPreferences.getString(key, null);
                if (this.mBluetoothDeviceAddress != null)
                    connect(this.mBluetoothDeviceAddress);
                break;
            // New name: the handle is only disconnected, not closed, so connect with the unchanged
            // address reconnects through the existing handle; a null name leaves the button
            // disconnected.
            case BLE_BTN_NAME_KEY:
                disconnect();
                this.mBluetoothDeviceName = sharedPreferences.getString(key, null);
                if (this.mBluetoothDeviceName != null && this.mBluetoothDeviceAddress != null)
                    connect(this.mBluetoothDeviceAddress);
                break;
            // Both keys are written by this service, and each change is announced again as a
            // broadcast restricted to the application's own package so status screens can refresh.
            case BLE_BTN_STATUS_KEY:
            case BLE_BTN_BATTERY_LEVEL_KEY:
                Intent intentBleBtnServiceStatus = new Intent("BLE_BUTTON_STATUS_UPDATE");
                intentBleBtnServiceStatus.setPackage(NApplication.CONTEXT.getPackageName());
                NApplication.CONTEXT.sendBroadcast(intentBleBtnServiceStatus);
                break;
        }
    }

    public static boolean isServiceStarted() {
        return isServiceStarted;
    }


    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // GATT callbacks arrive on a Binder thread rather than the main thread, which is why the
        // toasts are posted to the main looper.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                L.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                L.i(TAG, "Attempting to start service discovery: " + mBluetoothGatt.discoverServices());
                // Storing the connected status text fires the preference listener, which sends
                // BLE_BUTTON_STATUS_UPDATE.
                mSharedPreferences.edit().putString(BLE_BTN_STATUS_KEY, getResources().getString(R.string.service_not_wakelok_connected)).apply();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to a generic message when no button name is stored.
                        if (mBluetoothDeviceName != null)
                            Toast.makeText(getApplicationContext(), mBluetoothDeviceName + " " + getString(R.string.button_connected), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), R.string.ble_button_connected, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only CONNECTED and DISCONNECTED are handled; any other state the stack reports
                // leaves mConnectionState unchanged.
                mConnectionState = STATE_DISCONNECTED;
                L.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                mSharedPreferences.edit().putString(BLE_BTN_STATUS_KEY, getResources().getString(R.string.service_not_wakelok_disconnected)).apply();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothDeviceName != null)
                            Toast.makeText(getApplicationContext(), mBluetoothDeviceName + " " + getString(R.string.button_disconnected), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), R.string.ble_button_disconnected, Toast.LENGTH_SHORT).show();

                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // First link of the setup chain: on success the verification value is written to the
            // button; on failure the chain stops here and only a warning is logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                writeCharacteristicForUUID(GattAttributes.BUTTON_VERIFICATION_CHARACTERISTIC, "Button Verification Characteristic", TYPE_NONE);
            } else {
                L.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful verification write moves the chain on to the battery read; writes
            // to the long press ACK characteristic also land here and are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(UUID_BUTTON_VERIFICATION)) {
                L.i(TAG, "Read Battery for V.ALRT Button");
                readBatteryCharacteristic(GattAttributes.BATTERY_CHARACTERISTIC);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Any successful read leads to enabling button notifications, but only a battery
                // read is parsed; the notification step is carried out as the descriptor write in
                // setCharacteristicNotification.
                if (characteristic.getUuid().equals(UUID_BATTERY_CHARACTERISTIC))
                    parseDataFromCharacteristic(characteristic);
                writeCharacteristicForUUID(GattAttributes.BUTTON_NOTIFICATION_CHARACTERISTIC, "Notification Characteristic", TYPE_NONE);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from the button and from the battery characteristic share this parser,
            // which tells them apart by UUID.
            parseDataFromCharacteristic(characteristic);
        }
    };

    /**
     * Renders the value as space-separated two-digit hex and then acts on the characteristic UUID;
     * for example the bytes {0x03} become "03 " and {0x5A} become "5A ". A null characteristic or
     * an empty value does nothing.
     */
    private void parseDataFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            byte[] buf = characteristic.getValue();
            String receivedDataHexArrayString = null;

            if (buf != null && buf.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(buf.length);
                for (byte byteChar : buf)
                    stringBuilder.append(String.format("%02X ", byteChar));
                receivedDataHexArrayString = stringBuilder.toString();
            }

            if (receivedDataHexArrayString != null) {
                // Every byte becomes two hex digits followed by a space, so contains("03") is true
                // exactly when some byte equals 0x03, in any position.
                if (characteristic.getUuid().equals(UUID_BUTTON_NOTIFICATION)) {
                    if (receivedDataHexArrayString.contains("03")) { // check if long press event
                        // check if long press is enabled from the preferences
                        if (mSharedPreferences.getBoolean("cbEnableBleLongClick", true)) {
                            // send the alarm broadcast for the long press
                            TaeAlarmBroadcast.send(152, NApplication.CONTEXT);
                            // send ACK to the button to buzz and flash red green
                            writeCharacteristicForUUID(GattAttributes.BUTTON_LONG_PRESS_ACK_CHARACTERISTIC, "Long Press Flash Red-Green ACK", TYPE_FLASH_RED_GREEN);
                            // reset the red-green flashing after 10 seconds
                            startClearRedGreenFlashingTimer(10);

                        }
                    }
                } else if (characteristic.getUuid().equals(UUID_BATTERY_CHARACTERISTIC)) {
                    // Parses the whole hex string as one number: "5A " trims to "5A", which gives
                    // 90 and "90%". A multi-byte value such as "5A 01 " still contains a space
                    // after trimming, so parsing throws, the error is logged and null is stored as
                    // the level.
                    String batteryPercentage = null;
                    try {
                        int intVal = Integer.parseInt(receivedDataHexArrayString.trim(), 16);
                        batteryPercentage = intVal + "%";
                    } catch (Exception e) {
                        L.e(e);
                    }
                    L.i(TAG, "Battery in hex: " + receivedDataHexArrayString + " percentage: " + batteryPercentage);
                    // Storing the level fires the preference listener, which broadcasts the status
                    // update.
                    mSharedPreferences.edit().putString(BLE_BTN_BATTERY_LEVEL_KEY, batteryPercentage).apply();
                }
            }
        }
    }

    /**
     * Posts the clear write to the main looper after timeoutSeconds, with the long multiplication
     * turning 10 into 10000 ms. It uses whichever mBluetoothGatt is current when it fires and does
     * nothing if the handle has been closed by then.
     */
    private void startClearRedGreenFlashingTimer(int timeoutSeconds) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> writeCharacteristicForUUID(GattAttributes.BUTTON_LONG_PRESS_ACK_CHARACTERISTIC, "Long Press ACK - Clear LED", TYPE_CLEAR_RED_GREEN_FLASH), timeoutSeconds * 1000L);
    }

    /**
     * Finds the requested characteristic inside the VSN service and passes it to
     * setCharacteristicNotification, which decides by UUID what to write. Results are only logged,
     * not returned. Nothing happens without a GATT handle, and nothing is found until service
     * discovery has filled getServices().
     */
    private void writeCharacteristicForUUID(String CHARACTERISTIC_UUID, String CHARACTERISTIC_NAME, int writeType) {
        if (this.mBluetoothGatt != null) {
            BluetoothGattService vsnGattService;
            List<BluetoothGattCharacteristic> vsnCharacteristics;

            vsnGattService = getVSNGattService(mBluetoothGatt.getServices());
            if (vsnGattService != null)
                vsnCharacteristics = getAllCharacteristics(vsnGattService);
            else {
                L.e(TAG, "VSNGattService not Found!");
                return;
            }

            // Despite its name, this holds whichever characteristic CHARACTERISTIC_UUID selects.
            BluetoothGattCharacteristic buttonNotificationCharacteristic = null;
            if (vsnCharacteristics != null)
                buttonNotificationCharacteristic = getSingleCharacteristic(UUID.fromString(CHARACTERISTIC_UUID), vsnCharacteristics);
            else {
                L.e(TAG, "VSNCharacteristics not Found!");
                return;
            }

            if (buttonNotificationCharacteristic != null) {
                boolean success = setCharacteristicNotification(buttonNotificationCharacteristic, true, writeType);
                if (success)
                    L.i(TAG, CHARACTERISTIC_NAME + " was successfully written! Type: " + writeType);
                else
                    L.e(TAG, CHARACTERISTIC_NAME + " " + CHARACTERISTIC_UUID + " failed to write! Type: " + writeType);
            } else
                L.e(TAG, "Characteristic: " + CHARACTERISTIC_NAME + " not Found!");
        }
    }

    /**
     * Starts a read of the given characteristic in the battery service. The value arrives later in
     * onCharacteristicRead, which continues the setup chain; every early return here logs and
     * stops the chain at this point.
     */
    private void readBatteryCharacteristic(String characteristicString) {
        if (this.mBluetoothGatt != null) {
            BluetoothGattService batteryGattService;
            List<BluetoothGattCharacteristic> batteryCharacteristics;
            BluetoothGattCharacteristic batteryCharacteristic = null;

            batteryGattService = getBatteryService(mBluetoothGatt.getServices());
            if (batteryGattService != null) {
                batteryCharacteristics = getAllCharacteristics(batteryGattService);

                if (batteryCharacteristics != null) {
                    UUID characteristicUUID;
                    if (characteristicString != null) {
                        characteristicUUID = UUID.fromString(characteristicString);
                        if (characteristicUUID != null)
                            batteryCharacteristic = getSingleCharacteristic(characteristicUUID, batteryCharacteristics);
                        else
                            return;
                    } else {
                        L.e(TAG, "characteristicStr is null!");
                        return;
                    }

                    if (batteryCharacteristic != null) {
                        // The read is asynchronous; notifications are enabled only once its
                        // onCharacteristicRead callback runs.
                        this.mBluetoothGatt.readCharacteristic(batteryCharacteristic);
                    } else {
                        L.e(TAG, "batteryCharacteristic is null!");
                        return;
                    }

                } else {
                    L.e(TAG, "batteryCharacteristics is null!");
                    return;
                }
            } else {
                L.e(TAG, "batteryService is null!");
                return;
            }
        } else {
            L.e(TAG, "VSNGattService is null!");
            return;
        }
    }


    /**
     * Broadcasts the bare action with no target package and no extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                L.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The manager is cached after the first success, while the adapter is fetched again on
        // every call.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            L.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            L.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            L.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuse happens only when the address matches the current one and the handle has not
            // been closed; connect() on that handle restarts the connection.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice expects a well-formed hardware address; a malformed string makes it
        // throw IllegalArgumentException rather than return null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            L.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Connect with the autoConnect parameter set to true.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        L.d(TAG, "Trying to create a new connection.");
        // Remembering the address lets a later connect with the same address reuse this handle;
        // with autoConnect true, the stack waits for the device to come into range instead of
        // failing at once.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        // Only a new connection writes the connecting status; the reuse path above does not.
        mSharedPreferences.edit().putString(BLE_BTN_STATUS_KEY, getResources().getString(R.string.service_not_wakelok_connecting)).apply();
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            L.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        L.d(TAG, "Disconnect from BLE Device: " + mBluetoothDeviceAddress);
        // The handle is kept so connect can reuse it; state and status are updated when the
        // DISCONNECTED callback arrives.
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        // After this, a connect call must build a new handle, and the old handle reports no
        // further callbacks.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Request a read on a given BluetoothGattCharacteristic. The Read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Wrapper with the same null guards as the other GATT helpers; the setup chain reads the
        // battery through readBatteryCharacteristic instead.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            L.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a given characteristic and writes the value
     * that belongs to it.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     * @param writeType      Value to write to the long press ACK characteristic.
     * @return true if the write was started.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, int writeType) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            L.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        // Local notification routing is switched on for whichever characteristic is passed, before
        // its UUID decides what gets written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (UUID_BUTTON_VERIFICATION.equals(characteristic.getUuid())) {
            // Verification: the fixed APP_VERIFICATION_VALUE is written, and success is reported
            // in onCharacteristicWrite.
            characteristic.setValue(GattAttributes.APP_VERIFICATION_VALUE);
            return mBluetoothGatt.writeCharacteristic(characteristic);
        } else if (UUID_BUTTON_NOTIFICATION.equals(characteristic.getUuid())) {
            // Notifications: the button sends them only after its client configuration descriptor
            // holds ENABLE_NOTIFICATION_VALUE.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return mBluetoothGatt.writeDescriptor(descriptor);
        } else if (UUID_LONG_PRESS_ACK.equals(characteristic.getUuid())) {
            // TYPE_FLASH_RED_GREEN writes the ACK value and TYPE_CLEAR_RED_GREEN_FLASH writes the
            // clear value; TYPE_NONE falls through to false.
            if (writeType == TYPE_FLASH_RED_GREEN) {
                characteristic.setValue(GattAttributes.LONG_PRESS_ACK_BUZZ_AND_FLASH_RED_GREEN_VALUE);
                return mBluetoothGatt.writeCharacteristic(characteristic);
            } else if (writeType == TYPE_CLEAR_RED_GREEN_FLASH) {
                characteristic.setValue(GattAttributes.LONG_PRESS_CLEAR_ACK_BUZZ_AND_FLASH_RED_GREEN_VALUE);
                return mBluetoothGatt.writeCharacteristic(characteristic);
            }
        }
        // Any other characteristic, or an unsupported writeType, starts no write.
        return false;
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        // Null without a handle; otherwise the list holds only what service discovery has found.
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getServices();
    }

    /**
     * Returns the VSN Gatt Service from supported Gatt Services.
     *
     * @param gattServices services to search
     * @return the VSN Gatt Service, or null if it is not found
     */
    private BluetoothGattService getVSNGattService(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return null;
        // Returns the first service whose UUID matches, or null for a null or non-matching list.
        for (BluetoothGattService gattService : gattServices)
            if (gattService.getUuid().equals(UUID.fromString(GattAttributes.VSN_GATT_SERVICE)))
                return gattService;
        return null;
    }

    private BluetoothGattService getBatteryService(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return null;
        // Same search as getVSNGattService, but for the battery service UUID.
        for (BluetoothGattService gattService : gattServices)
            if (gattService.getUuid().equals(UUID.fromString(GattAttributes.BATTERY_SERVICE)))
                return gattService;
        return null;
    }

    /**
     * Returns a List of all the characteristics from a BluetoothGattService
     *
     * @param gattService to get characteristics
     * @return List of Characteristics
     */
    public List<BluetoothGattCharacteristic> getAllCharacteristics(BluetoothGattService gattService) {
        if (gattService == null)
            return null;
        return gattService.getCharacteristics();
    }

    /**
     * Returns a single characteristic from a List of Characteristics with passed UUID
     *
     * @param characteristicUUID UUID of the characteristic to fetch
     * @param characteristics    List of characteristics to search
     * @return single characteristic with passed UUID
     */
    private BluetoothGattCharacteristic getSingleCharacteristic(UUID characteristicUUID, List<BluetoothGattCharacteristic> characteristics) {
        if (characteristics == null)
            return null;
        // characteristicUUID must be non-null because equals is called on it; the first match
        // wins.
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristicUUID.equals(characteristic.getUuid()))
                return characteristic;
        }
        return null;
    }
}
