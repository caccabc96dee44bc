package com.talberel.blutrak.blutraksdk.Bluetooth;

/**
 * Commands report their result through listeners. onFail receives one of the codes below.
 */
public interface BlutrakDevice {

    /**
     * The command could not be sent to the device because it is not connected.
     */
    final int ERROR_DEVICE_NOT_CONNECTED = 0;
    /**
     * Command could not be successfully sent to the device.
     */
    final int ERROR_SEND_COMMAND_FAIL = 1;
    /**
     * Passed to onFail; DeviceManager.findDevice translates it to ERROR_DEVICE_READ_FAILED.
     */
    final int ERROR_RECEIVE_FAIL = 2;

    /**
     * Register listener for connection state change events (e.g. disconnect) of this device.
     * @param connectionStateChangeListener A listener for the BlutrakDevice connection to be notified about connection state changes (e.g. disconnect)
     */
    public void addConnectionStateChangeListener(ConnectionStateChangeListener connectionStateChangeListener);

    /**
     * Register listener for KeyPress events of this device.
     * @param keyPressListener A listener for the BlutrakDevice connection to be notified about keyPress events
     */
    public void addKeyPressListener(KeyPressListener keyPressListener);

    /**
     * Connect to the device in order to be able to send commands and receive events (e.g. keypress).
     * @param keepConnectionAliveAutomatically If set to true, the connection is kept alive automatically.
     */
    public void connect(boolean keepConnectionAliveAutomatically);
    public void disconnect();
    /**
     * @return The connection state.
     */
    public ConnectionState getConnectionState();
    public String getDeviceAddress();
    public String getDeviceAlias();
    /**
     * @return true, if connection state is Connected.
     */
    public boolean isConnected();

    /**
     * Read the device information.
     * @param deviceInformationReadListener Listener for events where the device information has been read or receiving the values has failed.
     */
    public void readDeviceInfo(DeviceInformationReadListener deviceInformationReadListener);

    /**
     * BlutrakDeviceImpl treats a null argument as a request to remove all connection state
     * listeners.
     */
    public void removeConnectionStateChangeListener(ConnectionStateChangeListener connectionStateChangeListener);
    public void removeKeyPressListener(KeyPressListener keyPressListener);

    /**
     * Tells the device to start ringing.
     * @param operationCompleteListener Listener for the successful sending of the ring command to the device or for failed sending.
     */
    public void ring(BlutrakOperationCompleteListener operationCompleteListener);

    /**
     * Unlike ring and stopRinging, BlutrakDeviceImpl sends this without first checking the
     * connection state.
     */
    public void sleep(BlutrakOperationCompleteListener blutrakOperationCompleteListener);
    /**
     * Tells the device to stop ringing.
     * @param operationCompleteListener Listener for the successful sending of the stop ring command to the device or for failed sending.
     */
    public void stopRinging(BlutrakOperationCompleteListener operationCompleteListener);

}
