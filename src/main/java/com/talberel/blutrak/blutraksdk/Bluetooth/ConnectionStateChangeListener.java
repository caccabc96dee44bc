/*
 * Callback receiving the device and its new state after each connection change.
 */
package com.talberel.blutrak.blutraksdk.Bluetooth;

public interface ConnectionStateChangeListener {

    public void onConnectionStateChange(BlutrakDevice device, ConnectionState newConnectionState);

}
