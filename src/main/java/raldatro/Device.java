/*
 * Public calls may come from any thread, and each one posts its work to the main handler. A queued
 * command opens the link if none exists, and the path runs from connectGatt to the
 * connection-state callback, then service discovery, which sets ready and starts draining the
 * queue. Each command stays current until its GATT callback arrives, is posted back and matched in
 * onCommandDone, which reports the result and starts the next command. Notifications are routed by
 * characteristic UUID to the subscribed listeners. Any loss of the link fails the current command
 * and every queued one.
 */
package raldatro;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import raldatro.monitor.Connection;
import raldatro.operation.CommandResult;
import raldatro.source.InputSource;
import raldatro.util.RaldatroLogger;

/**
 * The GATT link to one device (one per address, shared through DeviceManager). Commands are queued
 * and run one at a time once the services are discovered; the link is opened on demand. All state
 * is kept on the main thread: the GATT callbacks are handed over to it.
 */
@SuppressLint("MissingPermission")
public class Device implements Connection {

    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable or disable
     * value to it switches notifications on the remote side.
     */
    static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface StateListener {
        void onStateChanged(Device device, int state);
    }

    public interface NotificationListener {
        void onNotification(CommandResult result);
    }

    public interface CommandCallback {
        void onDone(CommandResult result);
    }

    /** One GATT request; its callback is told the result. */
    public static class Command {
        /**
         * start() treats every type other than READ and WRITE as a notification toggle and turns
         * notifications on only for NOTIFY_ON.
         */
        public static final int READ = 0;
        public static final int WRITE = 1;
        public static final int NOTIFY_ON = 2;
        public static final int NOTIFY_OFF = 3;

        final int type;
        final UUID service;
        final UUID characteristic;
        /**
         * Used only by WRITE commands: opened in start, read one chunk per write and closed when
         * the write ends or fails; it is null for notification commands.
         */
        final InputSource source;
        /**
         * May stay null, in which case finish reports to no one; it must be set before the command
         * is enqueued to receive the result.
         */
        public CommandCallback callback;

        public Command(int type, UUID service, UUID characteristic, InputSource source) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.source = source;
        }
    }

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Command> queue = new ArrayDeque<>();
    private final List<StateListener> stateListeners = new ArrayList<>();
    /**
     * Keyed by characteristic UUID alone, so characteristics with the same UUID under different
     * services share one listener list.
     */
    private final Map<UUID, List<NotificationListener>> notificationListeners = new HashMap<>();
    private BluetoothGatt gatt;
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Set only after service discovery succeeds and cleared by closeGatt; commands run only while
     * it is true.
     */
    private boolean ready;
    /**
     * The command awaiting its GATT callback; runNext starts nothing while it is set, so at most
     * one request is outstanding.
     */
    private Command current;

    public Device(Context context, BluetoothDevice device, BluetoothAdapter adapter) {
        this.context = context;
        this.device = device;
        this.adapter = adapter;
    }

    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED && ready;
    }

    @Override
    public boolean isConnecting() {
        // Also true between the link coming up and discovery finishing, when state is CONNECTED
        // but ready is still false.
        return state == BluetoothProfile.STATE_CONNECTING || (state == BluetoothProfile.STATE_CONNECTED && !ready);
    }

    public void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public void connect() {
        // openGatt returns early when a link object exists, so repeated calls have no further
        // effect.
        handler.post(this::openGatt);
    }

    public void disconnect() {
        // closeGatt runs right away and nulls gatt, so the later disconnect callback fails the g
        // != gatt check and is ignored; pending commands are failed here.
        handler.post(() -> {
            if (gatt != null) {
                gatt.disconnect();
                closeGatt();
            }
        });
    }

    public void enqueue(Command command) {
        handler.post(() -> {
            queue.add(command);
            // Without a link the command waits until discovery calls runNext; otherwise runNext
            // starts it only if the link is ready and idle.
            if (gatt == null) openGatt();
            else runNext();
        });
    }

    public void subscribe(UUID service, UUID characteristic, NotificationListener listener) {
        handler.post(() -> {
            // This post is queued before the one from enqueue below, so the listener is registered
            // before NOTIFY_ON runs. Each subscribe sends NOTIFY_ON again, even for a
            // characteristic already on.
            List<NotificationListener> list = notificationListeners.get(characteristic);
            if (list == null) notificationListeners.put(characteristic, list = new ArrayList<>());
            list.add(listener);
        });
        enqueue(new Command(Command.NOTIFY_ON, service, characteristic, null));
    }

    public void unsubscribe(UUID service, UUID characteristic, NotificationListener listener) {
        handler.post(() -> {
            List<NotificationListener> list = notificationListeners.get(characteristic);
            if (list != null) list.remove(listener);
            // NOTIFY_OFF goes out only when no listener is left for the characteristic and the
            // link is ready; otherwise nothing is sent.
            if (gatt != null && ready && (list == null || list.isEmpty())) {
                queue.add(new Command(Command.NOTIFY_OFF, service, characteristic, null));
                runNext();
            }
        });
    }

    private void openGatt() {
        if (gatt != null) return;
        // With Bluetooth unavailable every waiting command fails at once instead of staying
        // queued.
        if (adapter == null || !adapter.isEnabled()) {
            RaldatroLogger.e("Bluetooth is off, can't connect " + getAddress());
            failAll();
            return;
        }
        RaldatroLogger.d("Connecting " + getAddress());
        // autoConnect is false, so this is a direct connection attempt rather than a background
        // wait for the device.
        gatt = device.connectGatt(context, false, gattCallback);
        setState(BluetoothProfile.STATE_CONNECTING);
    }

    private void closeGatt() {
        if (gatt != null) gatt.close();
        gatt = null;
        ready = false;
        failAll();
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    private void setState(int newState) {
        state = newState;
        // Iterates over a copy so listeners may add or remove themselves during the callback.
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            listener.onStateChanged(this, newState);
        }
    }

    private void failAll() {
        // Clears current before reporting, so a late GATT callback finds no command to match.
        // Commands enqueued from a failure callback are posted and are not caught by this drain.
        Command failed = current;
        current = null;
        if (failed != null && failed.type == Command.WRITE) failed.source.close();
        if (failed != null) finish(failed, false, null);
        while (!queue.isEmpty()) finish(queue.poll(), false, null);
    }

    /**
     * The result carries the characteristic UUID, the success flag and any value read.
     */
    private void finish(Command command, boolean success, byte[] value) {
        if (command.callback != null) {
            command.callback.onDone(new CommandResult(command.characteristic, success, value));
        }
    }

    private void runNext() {
        // A command that cannot start is failed and the loop takes the next one; it stops once a
        // command is in flight, the link is not ready or the queue is empty.
        while (current == null && ready && !queue.isEmpty()) {
            Command command = queue.poll();
            if (!start(command)) {
                finish(command, false, null);
            }
        }
    }

    /** Starts a command on the link; false when it can't be sent. */
    private boolean start(Command command) {
        // gatt is non-null here because ready is set only in onServicesDiscovered for the live
        // link and is cleared whenever the link is closed.
        BluetoothGattService service = gatt.getService(command.service);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(command.characteristic);
        if (characteristic == null) {
            RaldatroLogger.e("No characteristic " + command.characteristic + " on " + getAddress());
            return false;
        }
        // Set before the request so onCommandDone can match the callback; every failure path below
        // clears it again.
        current = command;
        switch (command.type) {
            case Command.READ:
                if (gatt.readCharacteristic(characteristic)) return true;
                break;
            case Command.WRITE:
                try {
                    // If opening throws, the break leads to the failure return.
                    command.source.open();
                } catch (UnsupportedEncodingException e) {
                    RaldatroLogger.e("Write source", e);
                    break;
                }
                // Only the first chunk is sent here; the rest follow from onCommandDone as each
                // write is confirmed. An empty source gives a null first chunk and counts as a
                // failure.
                if (writeChunk(characteristic, command.source.nextChunk())) return true;
                command.source.close();
                break;
            default:
                boolean on = command.type == Command.NOTIFY_ON;
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                if (gatt.setCharacteristicNotification(characteristic, on)) {
                    // With no configuration descriptor, the local enable alone completes the
                    // command: it succeeds at once, current is cleared and runNext goes on to the
                    // next command.
                    if (descriptor == null) {
                        current = null;
                        finish(command, true, null);
                        return true;
                    }
                    // Completion arrives through onDescriptorWrite, which reports under this
                    // characteristic's UUID.
                    descriptor.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(descriptor)) return true;
                }
                break;
        }
        current = null;
        return false;
    }

    /** Writes a chunk of the current command; false when there is none or it fails. */
    private boolean writeChunk(BluetoothGattCharacteristic characteristic, byte[] chunk) {
        // A null chunk means the source is used up.
        if (chunk == null) return false;
        characteristic.setValue(chunk);
        return gatt.writeCharacteristic(characteristic);
    }

    private void onCommandDone(UUID characteristicId, int status, byte[] value) {
        Command command = current;
        // Callbacks for another characteristic, or those arriving after current was cleared, are
        // dropped.
        if (command == null || !command.characteristic.equals(characteristicId)) return;
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        if (command.type == Command.WRITE) {
            if (success) {
                // Example with three chunks: start sends the first, two callbacks send the second
                // and third, and the next callback gets null, so success stays true. A non-null
                // chunk that fails to send makes success false.
                byte[] chunk = command.source.nextChunk();
                if (writeChunk(gatt.getService(command.service).getCharacteristic(characteristicId), chunk)) return;
                success = chunk == null;
            }
            // Closed on both success and failure, once the write has finished.
            command.source.close();
        }
        current = null;
        finish(command, success, value);
        // Reported before the next command starts, so each callback sees results in queue order.
        runNext();
    }

    private void onNotification(UUID characteristicId, byte[] value) {
        List<NotificationListener> list = notificationListeners.get(characteristicId);
        if (list == null) return;
        // Notification results are always marked successful.
        CommandResult result = new CommandResult(characteristicId, true, value);
        for (NotificationListener listener : new ArrayList<>(list)) {
            listener.onNotification(result);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Callbacks from a link already closed or replaced are ignored.
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // Listeners are not told yet; they hear CONNECTED only after discovery, and
                    // isConnecting stays true until then.
                    state = BluetoothProfile.STATE_CONNECTED;
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    RaldatroLogger.d("Disconnected " + getAddress() + " status " + status);
                    closeGatt();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    g.disconnect();
                    closeGatt();
                    return;
                }
                ready = true;
                setState(BluetoothProfile.STATE_CONNECTED);
                runNext();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The older platform callback is forwarded to the overload that takes the value, so
            // both paths share one handler.
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            UUID id = characteristic.getUuid();
            handler.post(() -> onCommandDone(id, status, value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            UUID id = characteristic.getUuid();
            handler.post(() -> onCommandDone(id, status, null));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Reported under its characteristic's UUID so it matches the pending NOTIFY command.
            UUID id = descriptor.getCharacteristic().getUuid();
            handler.post(() -> onCommandDone(id, status, null));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            UUID id = characteristic.getUuid();
            // The bytes are read later on the main thread, so a clone keeps the value as it was
            // received.
            byte[] copy = value == null ? null : value.clone();
            handler.post(() -> onNotification(id, copy));
        }
    };
}
