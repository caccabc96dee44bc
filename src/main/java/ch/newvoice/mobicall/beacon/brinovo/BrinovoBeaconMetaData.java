/*
 * Immutable pair of a beacon's MAC address and battery voltage. Two instances are equal when both
 * fields match, and hashCode combines the same two fields. equals expects a non-null macAddress on
 * the receiving instance.
 */
package ch.newvoice.mobicall.beacon.brinovo;

import java.util.Objects;

public class BrinovoBeaconMetaData {
    public final String macAddress;
    public final int batteryVoltage;

    BrinovoBeaconMetaData(String macAddress, int batteryVoltage) {
        this.macAddress = macAddress;
        this.batteryVoltage = batteryVoltage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BrinovoBeaconMetaData that = (BrinovoBeaconMetaData) o;
        return batteryVoltage == that.batteryVoltage &&
                macAddress.equals(that.macAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(macAddress, batteryVoltage);
    }
}
