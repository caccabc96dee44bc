package ch.newvoice.mobicall.lwp;

/**
 * Incrementally calculates the gravity baseline.
 */
public class GravityBaselineCollector {
    final float[] gravity = new float[3];

    private float timestampStartNs = -1; // will be overwritten with a valid timestamp
    private long startNs;
    private long count;

    void addSensorReading(float[] rawAcceleration) {
        if (timestampStartNs < 0) { // first call
            startNs = System.nanoTime();
            timestampStartNs = startNs;
        }

        // Nanoseconds since the first reading, held as a float.
        float totalS = System.nanoTime() - startNs;
        // A reading exactly at the start time is dropped without being counted.
        if (totalS == 0) return; // just ignore

        // average frequency uses the number of readings before this one
        final float freqAvg = count / (totalS/1000000000f);
        count++;

        // On the first reading count is 0, so dt is infinite and alpha is 0, which seeds gravity
        // with the raw value.
        float dt = 1f / freqAvg;

        // create lowpass filter for the raw values
        final float timeConstant = 0.18f;
        // Example: 50 earlier readings over 1 s give freqAvg 50, dt 0.02 and alpha 0.18 / 0.20 =
        // 0.9.
        final float alpha = timeConstant / (timeConstant + dt);

        gravity[0] = alpha * gravity[0] + (1-alpha) * rawAcceleration[0];
        gravity[1] = alpha * gravity[1] + (1-alpha) * rawAcceleration[1];
        gravity[2] = alpha * gravity[2] + (1-alpha) * rawAcceleration[2];
    }

    /**
     * Uses the baseline as of the last addSensorReading, so call that first.
     */
    float[] computeAcceleration(float[] rawAcceleration) {
        final float[] linearAcceleration = new float[3];

        // Remove the gravity contribution with the high-pass filter.
        linearAcceleration[0] = rawAcceleration[0] - gravity[0];
        linearAcceleration[1] = rawAcceleration[1] - gravity[1];
        linearAcceleration[2] = rawAcceleration[2] - gravity[2];

        return linearAcceleration;
    }
}
