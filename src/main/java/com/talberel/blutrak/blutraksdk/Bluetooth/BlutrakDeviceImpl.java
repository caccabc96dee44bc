/*
 * Implements a Blutrak device on top of a Raldatro connection monitor. connect creates the monitor
 * once and starts it, and the monitor's callbacks drive connectionState and fan out to the
 * registered connection listeners. Commands, key-press listeners and device-information reads are
 * delegated to a BlutrakDeviceConnection built in the constructor. On each connection the pairing
 * is written again, and the subscription starts only after that write succeeds, while a failed
 * write drops the state back to Disconnected. ring and stopRinging refuse with
 * ERROR_DEVICE_NOT_CONNECTED unless the state is Connected.
 */
package com.talberel.blutrak.blutraksdk.Bluetooth;

import android.content.Context;

import com.talberel.blutrak.blutraksdk.log.BlutrakLogger;

import java.util.ArrayList;
import java.util.List;

import raldatro.Raldatro;
import raldatro.monitor.Connection;
import raldatro.monitor.ConnectionMonitor;
import raldatro.monitor.ConnectionStateListener;

/**
 * Wraps a Raldatro ConnectionMonitor, maps its callbacks to ConnectionState, and forwards each
 * result to the registered listeners.
 */
public class BlutrakDeviceImpl implements BlutrakDevice, ConnectionStateListener {

    private String deviceAddress;
    private String deviceAlias;
    private final String tag = getClass().getSimpleName();
    private Context context;
    private ConnectionMonitor monitor;
    private List<ConnectionStateChangeListener> connectionListeners = new ArrayList<>();
    /**
     * Starts as Disconnected and is changed by the monitor callback, by the pairing failure
     * handler and by disconnect.
     */
    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Always refers to this object, and is passed to listeners as the device whose state changed.
     */
    private BlutrakDevice self;
    private boolean monitorCreated = false;
    private BlutrakDeviceConnection commandHandler;

    public BlutrakDeviceImpl(Context context, String deviceAddress, String deviceAlias) {
        this.context = context;
        this.deviceAddress = deviceAddress;
        this.deviceAlias = deviceAlias;
        self = this;
        commandHandler = new BlutrakDeviceConnection(context, deviceAddress, this);
    }

    private void notifyConnectionStateChanged() {
        // Iterates over a copy, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException; null entries are skipped.
        for (ConnectionStateChangeListener listener : new ArrayList<>(connectionListeners)) {
            if (listener != null) {
                listener.onConnectionStateChange(self, connectionState);
            }
        }
    }

    @Override
    public void addConnectionStateChangeListener(ConnectionStateChangeListener connectionStateChangeListener) {
        // A null listener is ignored, and the same listener added twice is notified twice.
        if (connectionStateChangeListener != null) {
            connectionListeners.add(connectionStateChangeListener);
        }
    }

    @Override
    public void addKeyPressListener(KeyPressListener keyPressListener) {
        commandHandler.addKeyPressListener(keyPressListener);
    }

    @Override
    public void connect(boolean keepConnectionAliveAutomatically) {
        // The monitor is created only on the first call; later calls reuse it and only change its
        // keep-alive flag and start it again.
        if(!monitorCreated) {
            monitor = Raldatro.createConnectionMonitor(context, Raldatro.getDevice(deviceAddress));
            monitor.setOnConnectionStateListener(this);
            monitorCreated = true;
        }
        monitor.setKeepAlive(keepConnectionAliveAutomatically);
        monitor.start();
    }

    @Override
    public void disconnect() {
        if (monitor != null) {
            monitor.stop();
        }
        // The state is set to Disconnected here without notifying any listener.
        commandHandler.stopSubscription();
        connectionState = ConnectionState.Disconnected;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public String getDeviceAlias() {
        return deviceAlias;
    }

    @Override
    public boolean isConnected() {
        return connectionState == ConnectionState.Connected;
    }

    @Override
    public void onConnectionStateChanged(Connection connection, int i) {
        // Maps the monitor state three ways: connected becomes Connected, neither connected nor
        // connecting becomes Disconnected, and anything else becomes Connecting; listeners are
        // notified once after the mapping in every case.
        if(connection.isConnected()){
            // Send the pairing again and start the subscription once it succeeded
            commandHandler.writePairing(new BlutrakOperationCompleteListener() {
                @Override
                public void onSuccess() {
                    commandHandler.startSubscription();
                }

                @Override
                public void onFail(int errorCode) {
                    // Only downgrades and notifies while still Connected, so a pairing failure
                    // that arrives after a disconnect does not send a second Disconnected event.
                    if(connectionState == ConnectionState.Connected){
                        connectionState = ConnectionState.Disconnected;
                        notifyConnectionStateChanged();
                    }
                }
            });

            // Set once writePairing has been called, and a later pairing failure reverts it
            // through onFail.
            connectionState = ConnectionState.Connected;

        }else if(!connection.isConnecting()){
            connectionState = ConnectionState.Disconnected;
            BlutrakLogger.log(tag, "disconnected | "+deviceAddress);
        }else{
            connectionState = ConnectionState.Connecting;
        }
        notifyConnectionStateChanged();
    }

    @Override
    public void readDeviceInfo(DeviceInformationReadListener deviceInformationReadListener) {
        commandHandler.readDeviceInformation(deviceInformationReadListener);
    }

    @Override
    public void removeConnectionStateChangeListener(ConnectionStateChangeListener connectionStateChangeListener) {
        // Passing null removes every registered connection listener.
        if (connectionStateChangeListener == null) {
            connectionListeners.clear();
        } else {
            connectionListeners.remove(connectionStateChangeListener);
        }
    }

    @Override
    public void removeKeyPressListener(KeyPressListener keyPressListener) {
        commandHandler.removeKeyPressListener(keyPressListener);
    }

    @Override
    public void ring(BlutrakOperationCompleteListener operationCompleteListener) {
        // The listener is told about the failure at once, and no command is sent while the state
        // is anything other than Connected.
        if (connectionState != ConnectionState.Connected) {
            operationCompleteListener.onFail(ERROR_DEVICE_NOT_CONNECTED);
            return;
        }
        commandHandler.setRinging(operationCompleteListener, true);
    }

    @Override
    public void sleep(BlutrakOperationCompleteListener blutrakOperationCompleteListener) {
        commandHandler.sendSleep(blutrakOperationCompleteListener);
    }

    @Override
    public void stopRinging(final BlutrakOperationCompleteListener operationCompleteListener) {
        if (connectionState != ConnectionState.Connected) {
            operationCompleteListener.onFail(ERROR_DEVICE_NOT_CONNECTED);
            return;
        }
        commandHandler.setRinging(operationCompleteListener, false);
    }
}
