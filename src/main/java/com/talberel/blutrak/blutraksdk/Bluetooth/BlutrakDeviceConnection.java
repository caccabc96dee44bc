/*
 * Wraps one tracker's GATT commands through the Raldatro library: pairing status with the pairing
 * code, the pairing code alone, ringing on or off, sleep, and battery level with firmware version.
 * Failures reach the listener as small integer codes. Key presses come from a separate
 * notification subscription on the key press characteristic, and presses are seen only after
 * startSubscription has run. Each value is mapped to a short or long press and passed to every
 * registered KeyPressListener.
 */
package com.talberel.blutrak.blutraksdk.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talberel.blutrak.blutraksdk.Model.BlutrakDeviceInfo;
import com.talberel.blutrak.blutraksdk.constants.Commands;
import com.talberel.blutrak.blutraksdk.constants.GattIds;
import com.talberel.blutrak.blutraksdk.utils.BlutrakLogger;

import java.util.ArrayList;
import java.util.List;

import raldatro.Raldatro;
import raldatro.operation.CharacteristicSubscription;
import raldatro.operation.CharacteristicsChangedListener;
import raldatro.operation.CommandResult;
import raldatro.operation.Operation;
import raldatro.operation.OperationResults;
import raldatro.operation.SimpleOperationObserver;
import raldatro.source.ByteArrayInputSource;

/**
 * Handles one tracker at a fixed address. Each command builds and runs its own one-shot Raldatro
 * operation, and its result comes back through the given listener. A null listener is skipped.
 */
public class BlutrakDeviceConnection {

    private final String tag= getClass().getSimpleName();
    /**
     * Set by startSubscription and stopped by stopSubscription. It stays null until the first
     * start.
     */
    private CharacteristicSubscription subscription;
    private Context context;
    private BluetoothDevice bluetoothDevice;
    private BlutrakDevice blutrakDevice;
    private String address;
    /**
     * Notified in order by notifyKeyPress. It may hold null entries, which are dropped when the
     * next press is delivered.
     */
    private List<KeyPressListener> listeners=new ArrayList<>();
    /**
     * These are the values expected from the key press characteristic. Any other value is logged
     * and ignored.
     */
    private final int longPressCode = 0x0002;
    private final int shortPressCode = 0x0008;
    private int lastKey = -1;

    public BlutrakDeviceConnection(Context context, String address, BlutrakDevice blutrakDevice) {
        this.context = context;
        this.address = address;
        this.blutrakDevice = blutrakDevice;
        // Resolved once here. Every operation and the subscription target this device.
        this.bluetoothDevice = Raldatro.getDevice(address);

    }

    /**
     * Walks the list by index so null entries can be removed in place. After a removal, i steps
     * back so the entry that shifted into the slot is not skipped. For example, with [a, null, b],
     * index 1 is removed, i goes back to 0 and then to 1, and b is still notified.
     */
    private void notifyKeyPress(boolean shortPress, BlutrakDevice blutrakDevice){
        BlutrakLogger.log(tag,"keyPressListeners count="+listeners.size());
        for (int i = 0; i < listeners.size() ; i++) {
            KeyPressListener l = listeners.get(i);
            if(l==null){
                listeners.remove(i);
                i--;
                BlutrakLogger.log(tag,"keyPressListeners Removed");
            }else {
                if(shortPress){
                    // Each listener receives the BlutrakDevice passed in, which is the one given
                    // to the constructor.
                    l.onShortPress(blutrakDevice);
                }else
                {
                    l.onLongPress(blutrakDevice);
                }
            }
        }

    }

    public void stopSubscription(){
        // Does nothing if startSubscription has never run. The field keeps the stopped
        // subscription, and a later startSubscription creates a new one.
        if (subscription != null) {
            subscription.stop();
        }
    }

    /**
     * Reads the pairing status and writes the pairing code in one operation. Success is reported
     * only when the whole operation succeeded and the status reads 1. A different status and a
     * failed operation both give onFail(12), so callers cannot tell the two apart.
     */
    public void readPairing(final BlutrakOperationCompleteListener blutrakOperationCompleteListener) {
        Operation readOperationCommandSuccess = Raldatro.createOperationBuilder(context)
                .read(GattIds.CONTROL_SERVICE, GattIds.PAIRING_STATUS_CHARACTERISTIC)
                .write(GattIds.CONTROL_SERVICE, GattIds.PAIRING_CHARACTERISTIC, new ByteArrayInputSource(Commands.PAIRING_CODE)).onFinished(new SimpleOperationObserver() {

                    @Override
                    public void onOperationFinished(Operation operation, OperationResults results) {

                        if (results.wasSuccessful()) {
                            // A pairing status of 1 means the device is paired
                            if(results.getResult(GattIds.PAIRING_STATUS_CHARACTERISTIC).getValueAsInt()==1) {
                                if (blutrakOperationCompleteListener != null) {
                                    blutrakOperationCompleteListener.onSuccess();
                                }
                            }else
                            {
                                if (blutrakOperationCompleteListener != null) {
                                    blutrakOperationCompleteListener.onFail(12);
                                }
                            }


                            // This is logged as success whenever the operation succeeded, even
                            // when the status check has just reported onFail.
                            BlutrakLogger.log(tag, "Read Pairing Success | " + address);
                        } else {
                            if (blutrakOperationCompleteListener != null) {
                                blutrakOperationCompleteListener.onFail(12);
                            }
                            BlutrakLogger.log(tag, "Read Pairing Fail | " + address);
                        }
                    }
                }).build(bluetoothDevice);

        readOperationCommandSuccess.execute();
    }

    /**
     * Writes RING_ON when ring is true and RING_OFF otherwise to the ring service's command
     * characteristic. A failure is reported as code 2.
     */
    public void setRinging(final BlutrakOperationCompleteListener blutrakOperationCompleteListener, boolean ring) {

        byte[] code = ring ? Commands.RING_ON : Commands.RING_OFF;

        Operation writeCommand = Raldatro.createOperationBuilder(context)
                .write(GattIds.RING_SERVICE,GattIds.COMMAND_CHARACTERISTIC, new ByteArrayInputSource(code)).onFinished(new SimpleOperationObserver() {

                    @Override
                    public void onOperationFinished(Operation operation, OperationResults results) {
                        if (results.wasSuccessful()) {
                            if (blutrakOperationCompleteListener != null) {
                                blutrakOperationCompleteListener.onSuccess();
                            }
                            BlutrakLogger.log(tag, "Ring Success | " + address);
                        } else {
                            if (blutrakOperationCompleteListener != null) {
                                blutrakOperationCompleteListener.onFail(2);
                            }
                            BlutrakLogger.log(tag, "Ring Fail | " + address);
                        }
                    }
                }).build(bluetoothDevice);

        writeCommand.execute();
    }

    /**
     * Reads battery level and firmware version in one operation, so either both values arrive
     * together or onReadFailed(12) is called.
     */
    public void readDeviceInformation(final DeviceInformationReadListener deviceInformationReadListener) {

        Operation readBatteryOperation = Raldatro.createOperationBuilder(context)
                .read(GattIds.BATTERY_SERVICE, GattIds.BATTERY_LEVEL_CHARACTERISTIC)
                .read(GattIds.CONTROL_SERVICE, GattIds.FIRMWARE_VERSION_CHARACTERISTIC)
                .onFinished(new SimpleOperationObserver() {

                    @Override
                    public void onOperationFinished(Operation operation, OperationResults results) {
                        if (results.wasSuccessful()) {
                            // Capped at 100, so a raw 120 becomes 100. Lower values are kept as
                            // read.
                            int batterLevel = Math.min(results.getResult(GattIds.BATTERY_LEVEL_CHARACTERISTIC).getValueAsInt(),100);
                            int firmWareVersion=results.getResult(GattIds.FIRMWARE_VERSION_CHARACTERISTIC).getValueAsInt();
                            if (deviceInformationReadListener != null) {
                                // Firmware is passed on as the decimal text of the integer read,
                                // so 3 becomes "3".
                                deviceInformationReadListener.onDeviceInformationReady(new BlutrakDeviceInfo(firmWareVersion+"",batterLevel));

                            }

                        BlutrakLogger.log(tag, "Read Success | " + address+" batt="+batterLevel+" firmware="+firmWareVersion);
                        } else {
                            if (deviceInformationReadListener != null) {
                                deviceInformationReadListener.onReadFailed(12);
                            }
                            BlutrakLogger.log(tag, "Read Battery Fail | " + address);
                        }
                    }
                }).build(bluetoothDevice);

        readBatteryOperation.execute();
    }

    /**
     * There is no null or duplicate check. A listener added twice is notified twice per press, and
     * a null entry is dropped at the next press.
     */
    public void addKeyPressListener(KeyPressListener keyPressListener){
        listeners.add(keyPressListener);

    }

    public void startSubscription() {

        // Each call creates a new subscription and overwrites this field.
        subscription = Raldatro.createSubscription(context, bluetoothDevice, GattIds.KEY_PRESS_SERVICE, GattIds.KEY_PRESS_CHARACTERISTIC);

        subscription.setOnCharacteristicsChangedListener(new CharacteristicsChangedListener() {
            @Override
            public void onCharacteristicChanged(CommandResult commandResult) {

                if (commandResult.wasSuccessful()) {

                    int value = commandResult.getValueAsInt();
                    BlutrakLogger.log(tag, "onCharacteristicChanged  | " + address+" Value="+value);
                    // For example, 8 (0x0008) gives a short press, 2 (0x0002) gives a long press,
                    // and a value such as 0 is only logged.
                    if (value == shortPressCode) {
                        BlutrakLogger.log(tag,"shortClick");
                        notifyKeyPress(true,blutrakDevice);
                    } else if (value == longPressCode) {
                        BlutrakLogger.log(tag,"longClick");
                        notifyKeyPress(false,blutrakDevice);
                    }

                }
            }
        });
        subscription.start();
    }

    /**
     * Writes the pairing code without reading the status back, so success means only that the
     * write completed. A failure gives code 2.
     */
    public void writePairing(final BlutrakOperationCompleteListener blutrakOperationCompleteListener) {

        Operation writeCommand = Raldatro.createOperationBuilder(context)
                .write(GattIds.CONTROL_SERVICE, GattIds.PAIRING_CHARACTERISTIC, new ByteArrayInputSource(Commands.PAIRING_CODE))
                .onFinished(new SimpleOperationObserver() {

                    @Override
                    public void onOperationFinished(Operation operation, OperationResults results) {
                        if (results.wasSuccessful()) {
                            if (blutrakOperationCompleteListener != null) {
                                blutrakOperationCompleteListener.onSuccess();
                            }
                            BlutrakLogger.log(tag, "Write Success | " + address);
                        } else {
                            if (blutrakOperationCompleteListener != null) {
                                blutrakOperationCompleteListener.onFail(2);
                            }
                            BlutrakLogger.log(tag, "Write Fail | " + address);
                        }
                    }
                }).build(bluetoothDevice);

        writeCommand.execute();
    }

    public void removeKeyPressListener(KeyPressListener keyPressListener){
        // A null listener removes all listeners
        if(keyPressListener==null){
            listeners.clear();
        }else {
            // Only the first matching entry is removed, so a listener that was added twice stays
            // registered once.
            listeners.remove(keyPressListener);
        }

    }

    /**
     * Writes the SLEEP command to the command characteristic under the sleep service. setRinging
     * uses the same characteristic id under the ring service. A failure gives code 2.
     */
    public void sendSleep(final BlutrakOperationCompleteListener blutrakOperationCompleteListener){

        Operation writeCommand = Raldatro.createOperationBuilder(context)
                .write(GattIds.SLEEP_SERVICE,GattIds.COMMAND_CHARACTERISTIC, new ByteArrayInputSource(Commands.SLEEP)).onFinished(new SimpleOperationObserver() {

                    @Override
                    public void onOperationFinished(Operation operation, OperationResults results) {
                        if (results.wasSuccessful()) {
                            if (blutrakOperationCompleteListener != null) {
                                blutrakOperationCompleteListener.onSuccess();
                            }
                            BlutrakLogger.log(tag, "sleep Success | " + address);
                        } else {
                            if (blutrakOperationCompleteListener != null) {
                                blutrakOperationCompleteListener.onFail(2);
                            }
                            BlutrakLogger.log(tag, "sleep Fail | " + address);
                        }
                    }
                }).build(bluetoothDevice);

        writeCommand.execute();
    }
}
