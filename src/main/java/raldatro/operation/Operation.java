/*
 * Builder collects READ and WRITE commands, and build() gets the shared Device for the
 * BluetoothDevice from DeviceManager. execute() enqueues every command on that device. Each
 * command's callback adds its result to one OperationResults and counts down. The callback that
 * brings the count to zero posts the observer call to the main handler.
 */
package raldatro.operation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import raldatro.Device;
import raldatro.source.InputSource;
import raldatro.util.DeviceManager;

/**
 * A list of GATT reads and writes run in order on one device (connecting it first if needed);
 * the observer gets all results on the main thread once the last one is done.
 */
public class Operation {

    private final Device device;
    private final List<Device.Command> commands;
    private final SimpleOperationObserver observer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Operation(Device device, List<Device.Command> commands, SimpleOperationObserver observer) {
        this.device = device;
        this.commands = commands;
        this.observer = observer;
    }

    public void execute() {
        final OperationResults results = new OperationResults();
        // A one-element array lets the lambdas decrement a shared count. With 3 commands, the
        // third callback takes it from 1 to 0 and posts the finish. With no commands the loop
        // never runs, so the observer is never called.
        final int[] left = {commands.size()};
        for (Device.Command command : commands) {
            command.callback = result -> {
                results.add(result);
                if (--left[0] == 0 && observer != null) {
                    mainHandler.post(() -> observer.onOperationFinished(this, results));
                }
            };
            device.enqueue(command);
        }
    }

    public static class Builder {

        private final Context context;
        private final List<Device.Command> commands = new ArrayList<>();
        private SimpleOperationObserver observer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder read(UUID service, UUID characteristic) {
            commands.add(new Device.Command(Device.Command.READ, service, characteristic, null));
            return this;
        }

        public Builder write(UUID service, UUID characteristic, InputSource source) {
            commands.add(new Device.Command(Device.Command.WRITE, service, characteristic, source));
            return this;
        }

        public Builder onFinished(SimpleOperationObserver observer) {
            this.observer = observer;
            return this;
        }

        /**
         * The builder's own list is handed over, so commands added after build() also reach the
         * built Operation.
         */
        public Operation build(BluetoothDevice bluetoothDevice) {
            return new Operation(DeviceManager.getInstance(context).getDevice(bluetoothDevice), commands, observer);
        }
    }
}
