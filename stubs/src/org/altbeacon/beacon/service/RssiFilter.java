// Stand-in for the AltBeacon library: the called members only.
package org.altbeacon.beacon.service;

public interface RssiFilter {
    void addMeasurement(Integer rssi);

    boolean noMeasurementsAvailable();

    double calculateRssi();

    int getMeasurementCount();
}
