/*
 * Drives a Bluetooth LE beacon's LED through a state machine over a GATT connection. In the check
 * flow, it connects, discovers services and looks for two characteristics. It then ends in
 * LED_AVAILABLE, LED_NOT_AVAILABLE or OUT_OF_RANGE. In the turn-on flow, it reconnects and writes
 * the auth value, then the LED value, once per blink, with pauses between steps. Every transition
 * goes through changeState, which moves to the main thread, notifies the listener, opens the
 * connection and arms a timeout for the two active states, and closes the connection for states
 * flagged to do so. Main-thread Handler jobs carry the timeouts and delayed writes.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.ListUtils;

import java.util.List;
import java.util.UUID;

import static ch.newvoice.mobicall.beacon.monitorUi.BeaconLedController.BeaconLedControllerStatus.*;

@SuppressLint("MissingPermission")
public class BeaconLedController extends BluetoothGattCallback {

    /**
     * Both UUIDs share the same low 64 bits and differ only in the high half; discovery must find
     * both before the LED counts as available.
     */
    private static final UUID SECURITY_CHARACTERISTIC_UUID = new UUID(-7684806543754988118L, -6875724801706301267L);
    private static final UUID LED_BUZZER_CHARACTERISTIC_UUID= new UUID(-7684806530870086230L, -6875724801706301267L);

    // Beacon authentication code
    private static final byte[] authDataToSend = hexStringToByteArray("00000000");
    /**
     * Value written to the LED/buzzer characteristic on each blink, parsed once when the class
     * loads.
     */
    private static final byte[] ledDataToSend = hexStringToByteArray("0100");
    /**
     * Confirmed LED writes per turn-on run, e.g. 3 gives auth, LED, pause, auth, LED, pause, auth,
     * LED.
     */
    private static final int BLINKS_COUNT = 3;
    /**
     * Seven seconds, used both as the checking timeout and as the turn-on timeout.
     */
    private static final long CHECKING_TIMEOUT_MS = 7 * 1_000;

    @NonNull
    private final Context context;
    @NonNull
    private final String macAddress;
    @NonNull
    private final BeaconLedControllerListener listener;

    /**
     * When the flag is true, entering that state closes the GATT connection. CHECKING_LED and
     * TURNING_ON_LED are the only states that keep it open, because they are the ones that open
     * it.
     */
    enum BeaconLedControllerStatus {
        INITIAL(true), // On initial and after cancelling
        CHECKING_LED(false),
        LED_AVAILABLE(true), // When a successful check so Ble-Gatt was successful
        LED_NOT_AVAILABLE(true), // When we tried to connect, but could not find the characteristics
        TURNING_ON_LED(false),
        OUT_OF_RANGE(true),
        MISSING_PERMISSIONS(true)
        ;

        final boolean shouldCauseGattConnectionTermination;

        BeaconLedControllerStatus(boolean shouldCauseGattConnectionTermination) {
            this.shouldCauseGattConnectionTermination = shouldCauseGattConnectionTermination;
        }
    }

    /**
     * Read by the listener after each change; written only by changeState on the main thread.
     */
    @NonNull
    public BeaconLedControllerStatus status = INITIAL;

    /**
     * Main-looper handler for timeouts, delayed writes and state changes rerouted from other
     * threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The Runnables are kept as fields so the same instances can later be cancelled with
     * removeCallbacks.
     */
    private final Runnable connectingTimeoutJob = this::connectingTimeOutReached;
    private final Runnable turnOnLedTimeoutJob = this::ledTimeOutReached;
    private final Runnable writeAuthDataJob = this::writeAuthData;
    private final Runnable writeLedDataJob = this::writeLedData;

    public BeaconLedController(@NonNull Context context, @NonNull String macAddress, @NonNull BeaconLedControllerListener listener) {
        this.context = context;
        this.macAddress = macAddress;
        this.listener = listener;
    }

    /**
     * Allowed only from INITIAL, OUT_OF_RANGE or LED_NOT_AVAILABLE; in any other state the call is
     * a logged no-op.
     */
    public void startConnecting() {
        if (status != INITIAL && status != OUT_OF_RANGE && status != LED_NOT_AVAILABLE) {
            L.w("[BeaconLED] Can not start connecting (" + macAddress + "), not in right state: " + status);
            return;
        }
        changeState(CHECKING_LED);
    }

    /**
     * Requires a successful check first. The check's connection was already closed on entering
     * LED_AVAILABLE, so this opens a new one.
     */
    public void startTurningOnLed() {
        L.d("[BeaconLED] Starting turn-on-led flow");
        if (status != LED_AVAILABLE) {
            L.w("[BeaconLED] Can only start turning on LED in LED_AVAILABLE state, not: " + status + ". Aborted");
            return;
        }
        changeState(TURNING_ON_LED);
    }

    /**
     * Closes any connection at once; if the status is already INITIAL, changeState returns early
     * but the connection is still gone.
     */
    public void stopConnecting() {
        terminateGattConnection();
        changeState(INITIAL);
    }

    private void changeState(BeaconLedControllerStatus newStatus) {
        // GATT callbacks may arrive off the main thread, so the call reposts itself there; status
        // then changes only after this call has returned.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // State changes are always handled on the main thread
            handler.post(() -> changeState(newStatus));
            return;
        }

        // Dropping same-state requests keeps the listener quiet and avoids reconnecting or
        // restarting timeouts.
        if (this.status == newStatus) {
            L.w("[BeaconLED] Not changing to state " + newStatus + ": Already in that state.");
            return;
        }

        L.i("[BeaconLED] State change " + status + " -> " + newStatus + " for beacon: " + macAddress);
        status = newStatus;
        // The listener runs before the side effects below, so it sees the new status before any
        // connection is opened.
        listener.onLedControllerStateChanged();

        if (newStatus == CHECKING_LED) {
            connectToGatt();
            scheduleCheckingTimeOut();
        }
        if (newStatus == TURNING_ON_LED) {
            // Resets the blink counters and cancels writes still pending from a previous run, so
            // stale auth or LED jobs cannot interleave with this one.
            ledDataWrittenAtLeastOnce = false;
            blinksLeft = BLINKS_COUNT;
            handler.removeCallbacks(writeAuthDataJob);
            handler.removeCallbacks(writeLedDataJob);
            connectToGatt();
            scheduleTurningOnLedTimeout();
        }

        // Runs last: entering e.g. OUT_OF_RANGE on a timeout disconnects and nulls gatt, and any
        // write job that runs later then stops at its status check.
        if (newStatus.shouldCauseGattConnectionTermination) {
            terminateGattConnection();
        }
    }

    /**
     * Current connection: set by connectToGatt, cleared by terminateGattConnection, and null when
     * none is open.
     */
    private BluetoothGatt gatt;

    /**
     * On a permission or adapter failure it switches to a terminal state instead. The caller still
     * arms its timeout afterwards, but both timeout handlers return early once the status has
     * moved on.
     */
    private void connectToGatt() {
        if (!checkPermissions()) {
            L.w("[BeaconLED] Required permissions are not granted.");
            changeState(MISSING_PERMISSIONS);
            return;
        }

        BluetoothAdapter adapter = getBluetoothAdapter();
        if ( adapter == null ) {
            L.e("[BeaconLED] No Bluetooth Adapter available! Aborting.");
            changeState(OUT_OF_RANGE);
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        // autoConnect false asks for a direct connection; every GATT callback comes back to this
        // object.
        gatt = device.connectGatt(context, false, this);
        L.i("[BeaconLED] Connect to GATT started");
    }

    // --- CHECK WITHGATT ----------------------

    private void scheduleCheckingTimeOut() {
        // Removing first keeps at most one checking timeout pending.
        handler.removeCallbacks(connectingTimeoutJob);
        handler.postDelayed(connectingTimeoutJob, CHECKING_TIMEOUT_MS);
    }

    private void connectingTimeOutReached() {
        // Does nothing if discovery already moved the state on, e.g. to LED_AVAILABLE.
        if (status != CHECKING_LED) return;
        L.d("[BeaconLED] Connecting timeout reached.");
        changeState(OUT_OF_RANGE);
    }

    // --- Callbacks ---------------------------

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        L.i("[BeaconLED] Connection state changed to: " + stringForConnectionState(newState) + " (" + macAddress + ")");

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            L.d("[BeaconLED] Connected! Starting discovery ... (" + macAddress + ")");
            // Discovery results arrive in onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect counts as failure only during the two active states; in every other
            // state it is ignored.
            if (this.status == CHECKING_LED || this.status == TURNING_ON_LED) {
                L.w("[BeaconLED] DISCONNECTED! Transitioning to 'not available'");
                changeState(LED_NOT_AVAILABLE);
            }
        } else {
            L.d("[BeaconLED] Ignoring transient connection state: " + newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Failed discovery is treated the same as an unreachable beacon.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            L.w("[BeaconLED] Service discovery was NOT successful");
            changeState(BeaconLedControllerStatus.OUT_OF_RANGE);
            return;
        }
        List<BluetoothGattService> services = gatt.getServices();
        L.d("[BeaconLED] Services discovered: " + servicesToLogString(services));

        // Walks every characteristic of every service; if a UUID occurs more than once, the last
        // match is kept.
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().equals(LED_BUZZER_CHARACTERISTIC_UUID)) {
                    ledCharacteristic = characteristic;
                }
                if (characteristic.getUuid().equals(SECURITY_CHARACTERISTIC_UUID)) {
                    securityCharacteristic = characteristic;
                }
            }
        }

        // Only the checking timeout is cancelled here; the turn-on timeout stays armed until the
        // first LED write is confirmed.
        handler.removeCallbacks(connectingTimeoutJob);

        // The same discovery serves both flows. A check ends in LED_AVAILABLE, which closes the
        // connection; a turn-on posts the first auth write instead.
        if (ledCharacteristic != null && securityCharacteristic != null) {
            L.i("[BeaconLED] Required characteristics found! LED available :)");
            if (this.status == CHECKING_LED) changeState(BeaconLedControllerStatus.LED_AVAILABLE);
            else if (this.status == TURNING_ON_LED) handler.post(writeAuthDataJob);
            else L.w("Unexpected status " + this.status + " in onServicesDiscovered.");
        } else {
            L.w("[BeaconLED] Required characteristics were not found. LED not available");
            changeState(BeaconLedControllerStatus.LED_NOT_AVAILABLE);
        }
    }

    // --- TURN-ON-LED -------------------------

    private void scheduleTurningOnLedTimeout() {
        handler.removeCallbacks(turnOnLedTimeoutJob);
        handler.postDelayed(turnOnLedTimeoutJob, CHECKING_TIMEOUT_MS);
    }

    /**
     * Ignored outside TURNING_ON_LED. Otherwise it falls back to LED_AVAILABLE if an LED write was
     * confirmed and the connection is still open, and to OUT_OF_RANGE if not.
     */
    private void ledTimeOutReached() {
        if (status != TURNING_ON_LED) return;

        if (ledDataWrittenAtLeastOnce && gatt != null) {
            changeState(LED_AVAILABLE);
        } else {
            changeState(OUT_OF_RANGE);
        }
    }

    private BluetoothGattCharacteristic securityCharacteristic;
    private BluetoothGattCharacteristic ledCharacteristic;
    /**
     * Confirmed LED writes still to go in this run; set to BLINKS_COUNT on entering
     * TURNING_ON_LED.
     */
    private int blinksLeft;
    private boolean ledDataWrittenAtLeastOnce;

    /**
     * First step of every blink; onCharacteristicWrite continues the chain once the write is
     * confirmed.
     */
    private void writeAuthData() {
        if (status != TURNING_ON_LED) {
            // e.g. when connecting takes so long we moved to some timeout state
            // but the gatt connection still gives us callbacks
            L.i("[BeaconLED] Not writing auth data: No longer in turning on state");
            return;
        }

        if (gatt == null || securityCharacteristic == null) {
            // Sanity check to avoid NPE in security characteristic below
            L.e("[BeaconLED] State error! Gatt, or security characteristic were null when attempting to turn on LED");
            changeState(OUT_OF_RANGE);
            return;
        }

        securityCharacteristic.setValue(authDataToSend);
        L.d("[BeaconLED] Writing auth data..");
        // A false result means the write could not be started, so the run ends as OUT_OF_RANGE.
        if (!gatt.writeCharacteristic(securityCharacteristic)) {
            L.w("[BeaconLED] Could not write auth data!");
            changeState(OUT_OF_RANGE);
        }
    }

    private void writeLedData() {
        if (status != TURNING_ON_LED) {
            // e.g. when connecting takes so long we moved to some timeout state
            // but the gatt connection still gives us callbacks
            return;
        }

        if (gatt == null || ledCharacteristic == null) {
            // Sanity check to avoid NPE in led characteristic below
            L.e("[BeaconLED] State error! Gatt, or led characteristic were null when attempting to turn on LED");
            changeState(OUT_OF_RANGE);
            return;
        }

        ledCharacteristic.setValue(ledDataToSend);
        // The LED value uses the no-response write type, unlike the auth write, which keeps the
        // characteristic's default.
        ledCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        L.d("[BeaconLED] Writing LED data..");
        if (!gatt.writeCharacteristic(ledCharacteristic)) {
            L.w("[BeaconLED] Could not write LED data!");
            changeState(OUT_OF_RANGE);
        }
    }

    // --- TURNING ON LED ----------------------

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Writes are told apart only by UUID, so any write that is not the security characteristic
        // is handled as an LED write.
        boolean isSecurity = characteristic.getUuid().equals(SECURITY_CHARACTERISTIC_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            L.w("[BeaconLED] Characteristic writing FAILED (" + (isSecurity ? "AUTH" : "LED") + ")");
            changeState(OUT_OF_RANGE);
            return;
        }
        L.d("[BeaconLED] Characteristic written successfully (" + (isSecurity ? "AUTH" : "LED") + ")");
        // A confirmed auth write schedules the LED write after 750 ms.
        if (isSecurity) {
            // Short pause between auth write and LED write
            handler.postDelayed(writeLedDataJob, 750);
            return;
        }

        // LED data was written (and confirmed by callback)
        ledDataWrittenAtLeastOnce = true;
        handler.removeCallbacks(turnOnLedTimeoutJob);

        // With BLINKS_COUNT 3, the first confirmed LED write leaves 2 and reposts auth after 3 s;
        // the third leaves 0 and ends in LED_AVAILABLE, which closes the connection.
        blinksLeft--;
        if (blinksLeft <= 0) {
            L.d("[BeaconLED] Blink repetitions reached.");
            changeState(LED_AVAILABLE);
        } else {
            // Pause before the next blink repetition
            handler.postDelayed(writeAuthDataJob, 3000);
        }
    }

    // ----------------------------------------

    private boolean checkPermissions() {
        // The connect permission is only required from API 31 on
        return Build.VERSION.SDK_INT < 31 ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null when the system has no Bluetooth manager or no adapter; connectToGatt then
     * reports OUT_OF_RANGE.
     */
    @Nullable
    private BluetoothAdapter getBluetoothAdapter() {
        Context appContext = context.getApplicationContext();
        BluetoothManager btManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) return null;
        return btManager.getAdapter();
    }

    /**
     * Disconnects and then closes to release the client. With no connection it only logs and
     * leaves gatt null.
     */
    private void terminateGattConnection() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        L.d("[BeaconLED] Gatt connection terminated");
        gatt = null;
    }

    /**
     * The callback carries no arguments; implementers read the public status field.
     */
    interface BeaconLedControllerListener {
        void onLedControllerStateChanged();
    }

    // --- HELPERS ---

    private static byte[] hexStringToByteArray(String hexString) {
        // An odd-length input returns null. Each character pair is parsed base 16 and cast to a
        // byte, e.g. "0a" gives 10 and "ff" gives -1.
        if (hexString.length() % 2 != 0) return null;

        byte[] byteArray = new byte[hexString.length() / 2];

        for (int i = 0; i < byteArray.length; i++) {
            int index = i * 2;
            byte value = (byte) Integer.parseInt(hexString.substring(index, index + 2), 16);
            byteArray[i] = value;
        }

        return byteArray;
    }

    private static String servicesToLogString(List<BluetoothGattService> services) {
        if (services.isEmpty()) return "<none>";
        return ListUtils.joinToString(services, BeaconLedController::serviceToLogString);
    }

    private static String serviceToLogString(BluetoothGattService service) {
        return service.getUuid().toString()
                + "; " + "characteristics: ["
                + ListUtils.joinToString(service.getCharacteristics(), (characteristic) -> characteristic.getUuid().toString())
                + "]";
    }

    /**
     * The numbers 0 to 3 are the values of BluetoothProfile's STATE_DISCONNECTED,
     * STATE_CONNECTING, STATE_CONNECTED and STATE_DISCONNECTING.
     */
    private static String stringForConnectionState(int connectionState) {
        switch (connectionState) {
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "DISCONNECTING";
            default:
                return "!UNKNOWN!";
        }
    }

}
