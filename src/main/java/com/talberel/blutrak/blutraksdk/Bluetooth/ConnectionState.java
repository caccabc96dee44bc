/*
 * Connection phases reported to a Blutrak device's connection state listeners.
 */
package com.talberel.blutrak.blutraksdk.Bluetooth;

public enum ConnectionState {
    Connected, Disconnected, Connecting, Disconnecting
}
