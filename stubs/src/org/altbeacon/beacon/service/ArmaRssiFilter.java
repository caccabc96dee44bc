// Stand-in for the AltBeacon library: the called members only. Auto-regressive moving average with a
// fixed speed: each new sample pulls the estimate a tenth of the way towards it.
package org.altbeacon.beacon.service;

public class ArmaRssiFilter implements RssiFilter {
    private static final double ARMA_SPEED = 0.1;
    private int mCount;
    private double mEstimate;

    @Override
    public void addMeasurement(Integer rssi) {
        mEstimate = mCount == 0 ? rssi : mEstimate - ARMA_SPEED * (mEstimate - rssi);
        mCount++;
    }

    @Override
    public boolean noMeasurementsAvailable() {
        return mCount == 0;
    }

    @Override
    public double calculateRssi() {
        return mEstimate;
    }

    @Override
    public int getMeasurementCount() {
        return mCount;
    }
}
