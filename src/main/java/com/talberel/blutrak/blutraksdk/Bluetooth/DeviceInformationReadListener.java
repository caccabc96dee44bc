/*
 * Callback for a device-information read, giving either the parsed info or the failed attempt
 * number.
 */
package com.talberel.blutrak.blutraksdk.Bluetooth;

import com.talberel.blutrak.blutraksdk.Model.BlutrakDeviceInfo;

public interface DeviceInformationReadListener {

    public void onDeviceInformationReady(BlutrakDeviceInfo deviceInfo);
    public void onReadFailed(int failedAttempt);

}
