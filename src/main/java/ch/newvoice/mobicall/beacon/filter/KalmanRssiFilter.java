package ch.newvoice.mobicall.beacon.filter;

import android.os.SystemClock;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;

import org.altbeacon.beacon.service.RssiFilter;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Implementation of a Kalman Filter-based smoother.
 *
 * The observation count is not limited: all measurements younger than
 * sampleExpirationMilliseconds are taken into account.
 */
public class KalmanRssiFilter implements RssiFilter {

    private ArrayList<Measurement> mMeasurements = new ArrayList<Measurement>();

    /**
     * Static, so the expiry is shared by every filter instance, and
     * setSampleExpirationMilliseconds changes it for all of them.
     */
    private static long sampleExpirationMilliseconds = 20000; // use old scan data up to 20 seconds old.

    /**
     * Must stay declared after sampleExpirationMilliseconds, because it copies that field's
     * initial 20000 during class initialization.
     */
    private static final long DEFAULT_SAMPLE_EXPIRATION_MILLISECONDS = sampleExpirationMilliseconds;

    private static final String TAG = "KalmanRssiFilter";

    public static void setSampleExpirationMilliseconds(long newSampleExpirationMilliseconds) {
        sampleExpirationMilliseconds = newSampleExpirationMilliseconds;
    }

    /**
     * Rssi values of the current measurements, rebuilt each time refreshMeasurements() is called.
     */
    private double[] observations;

    @Override
    public void addMeasurement(Integer rssi) {
        mMeasurements.add(new Measurement(rssi));
    }

    @Override
    public boolean noMeasurementsAvailable() {
        return mMeasurements.size() == 0;
    }

    @Override
    public double calculateRssi() {

        // Drops expired samples first, so the count and observations below only cover samples
        // younger than the expiry.
        refreshMeasurements();

        int nMeasurement = mMeasurements.size();


        // When every sample has expired, nMeasurement is 0 and 0 is returned.
        if (nMeasurement == 0) {
            return 0;
        }
        if (nMeasurement == 1) {
            return observations[0]; // not much we can do there.
        }

        // A single sample is handled above, because the variance of one value is 0 and gives no
        // noise estimate.
        double q = Math.pow(StatUtils.populationVariance(observations), 2); // measurement noise covariance

        double r = 0.5; // process noise covariance

        double[] xHat = new double[nMeasurement];      // estimated signal without noise
        double[] xHatMinus = new double[nMeasurement]; // predicted signal without noise
        double[] z = observations;           // (noisy) measurements
        double[] p = new double[nMeasurement];         // estimation error covariance
        double[] pMinus = new double[nMeasurement];    // prediction error covariance
        double[] k = new double[nMeasurement];         // gain ("blending factor") (how much the previous rssi value corrects the current value, and how much we trust the actual measurement)

        // Kalman filter
        xHat[0] = z[0];      // set initial value to the first item
        p[0] = q;            // so its error is the measurement noise

        double cur_ave = 0;

        for (int i = 1; i <= nMeasurement - 1; i++) {
            // time update equations, Discrete Kalman filter

            // predict current rssi from previous estimated rssi
            xHatMinus[i] = xHat[i - 1];
            pMinus[i] = p[i - 1] + r;

            // mMeasurement update equations, Discrete Kalman filter

            // calculate current gain factor
            k[i] = pMinus[i] / (pMinus[i] + q);

            // adjust predicted rssi with previous estimated rssi and gain factor
            xHat[i] = xHatMinus[i] + (k[i] * (z[i] - xHatMinus[i]));
            p[i] = (1 - k[i]) * pMinus[i];

            // Running mean of z[1..i]. For example, z = [-70, -60, -80] gives -60 after i=1, then
            // (-60*1 + -80)/2 = -70 after i=2.
            cur_ave = ((cur_ave * (i - 1)) + z[i]) / i;

            L.d(TAG, "Kalman z[i] " + z[i]+" xhat[i] "+xHat[i]+" cur_ave "+cur_ave);
        }

        L.d(TAG, "Kalman cur_ave "+cur_ave+" with measurements "+nMeasurement);


        return xHat[nMeasurement - 1];
    }

    @Override
    public int getMeasurementCount() {
        return mMeasurements.size();
    }

    /**
     * Rebuilds both the list and the observations array, so they always have the same length and
     * order.
     */
    private synchronized void refreshMeasurements()
    {
        // Don't use measurements over sampleExpirationMilliseconds old for calculating distance or location
        ArrayList<Measurement> updatedMeasurements = new ArrayList<Measurement>();

        for (Measurement measurement : mMeasurements) {
            if (SystemClock.elapsedRealtime() - measurement.timestamp < sampleExpirationMilliseconds) {
                updatedMeasurements.add(measurement);
            }
        }

        // refresh mMeasurements
        mMeasurements = updatedMeasurements;

        // re-calculate observations array
        observations = new double[updatedMeasurements.size()];
        for (int i = 0; i < updatedMeasurements.size(); i++) {
            observations[i] = updatedMeasurements.get(i).rssi;
        }
    }

    /**
     * Ordered by RSSI value, not by timestamp.
     */
    private static class Measurement implements Comparable<Measurement> {
        Integer rssi;
        long timestamp;
        public Measurement(Integer newRssi) {
            rssi = newRssi;
            timestamp = SystemClock.elapsedRealtime();
        }
        @Override
        public int compareTo(Measurement m) {
            return rssi.compareTo(m.rssi);
        }
    }
}
