// Stand-in for the AltBeacon library: the called members only.
package org.altbeacon.beacon.distance;

public interface DistanceCalculator {
    double calculateDistance(int txPower, double rssi);
}
