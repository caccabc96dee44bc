/*
 * Callback reporting whether a device command succeeded or failed with an error code.
 */
package com.talberel.blutrak.blutraksdk.Bluetooth;

public interface BlutrakOperationCompleteListener {

    public void onSuccess();
    public void onFail(int errorCode);

}
