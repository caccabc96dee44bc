/*
 * Callback for short and long key presses, giving the device that sent them.
 */
package com.talberel.blutrak.blutraksdk.Bluetooth;

public interface KeyPressListener {
    public void onShortPress(BlutrakDevice sender);
    public void onLongPress(BlutrakDevice sender);
}
