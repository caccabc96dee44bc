// Stand-in for the AltBeacon library: the called members only. Mean of the samples younger than the
// expiration time.
package org.altbeacon.beacon.service;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RunningAverageRssiFilter implements RssiFilter {
    private static long sSampleExpirationMilliseconds = 20000;
    private final List<long[]> mMeasurements = new ArrayList<>();

    public static void setSampleExpirationMilliseconds(long milliseconds) {
        sSampleExpirationMilliseconds = milliseconds;
    }

    @Override
    public void addMeasurement(Integer rssi) {
        mMeasurements.add(new long[]{rssi, SystemClock.elapsedRealtime()});
    }

    @Override
    public boolean noMeasurementsAvailable() {
        return mMeasurements.isEmpty();
    }

    @Override
    public double calculateRssi() {
        long now = SystemClock.elapsedRealtime();
        for (Iterator<long[]> it = mMeasurements.iterator(); it.hasNext(); ) {
            if (now - it.next()[1] >= sSampleExpirationMilliseconds) {
                it.remove();
            }
        }
        if (mMeasurements.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (long[] m : mMeasurements) {
            sum += m[0];
        }
        return sum / mMeasurements.size();
    }

    @Override
    public int getMeasurementCount() {
        return mMeasurements.size();
    }
}
