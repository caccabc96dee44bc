/*
 * Pairs a device's firmware version string with its battery percentage. Both are set in the
 * constructor and exposed only through getters.
 */
package com.talberel.blutrak.blutraksdk.Model;

public class BlutrakDeviceInfo {
    private String firmwareVersion;
    private int batteryPercentage;

    public BlutrakDeviceInfo(String firmwareVersion, int batteryPercentage) {
        this.firmwareVersion = firmwareVersion;
        this.batteryPercentage = batteryPercentage;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
