package ch.newvoice.mobicall.lwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.util.VectorUtils;

/**
 * Monitors the accelerometer and feeds data to the three components that depend on it.
 *
 */
public class ManDownTestSensorMonitor implements SensorEventListener,
                SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Acceleration above which a fall counts as detected
     */
    private static final double                minRequiredFallDetectionAcceleration = 45;

    /**
     * Read from the preferences, used for the {@link ManDownTestLossOfVerticality} test
     */
    private int                                maxAllowedLossOfVerticalityDegrees;

    /**
     * Read from the preferences, used for the {@link ManDownTestNoMovement} test
     */
    private double                             maxAllowedNoMovementAcceleration;

    /**
     * Fed with every reading, including those inside the grace period.
     */
    private final GravityBaselineCollector     gravityBaselineCollector             = new GravityBaselineCollector();

    private final ManDownTestActivity          manDownTestActivity;
    private final SensorManager                sensorManager;
    private final Sensor                       accelerometer;

    private boolean                            lossOfVerticalityWasInValidRange;
    private boolean                            active;

    /**
     * End of a short initial grace period after starting, in which none of the data is analyzed.
     */
    private long                               initialGracePeriodEnd;

    public ManDownTestSensorMonitor(ManDownTestActivity manDownTestActivity) {
        this.manDownTestActivity = manDownTestActivity;
        sensorManager = (SensorManager) manDownTestActivity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * The guard keeps a second start from registering the listeners twice. Settings are read after
     * registering the sensor, but readings before that fall inside the grace period and are not
     * analyzed.
     */
    void start() {
        if (active) {
            L.w("Not restarting Sensor Monitor: Already running");
            return;
        }
        active = true;
        // Wall-clock time, 3 seconds from now. Until then, readings only feed the gravity
        // baseline.
        initialGracePeriodEnd = System.currentTimeMillis() + 3000L;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        readSettings();
        NApplication.getApplicationSharedPreferences()
                        .registerOnSharedPreferenceChangeListener(this);
    }

    void stop() {
        if (!active) {
            L.w("Not stopping Sensor Monitor: Was not running");
            return;
        }
        active = false;

        sensorManager.unregisterListener(this);
        NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                        this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both values are reread on a change to any key.
        readSettings();
    }

    private void readSettings() {
        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        // Defaults to 30 degrees. A non-integer string throws NumberFormatException.
        maxAllowedLossOfVerticalityDegrees = Integer.parseInt(Utils.getPrefString(preferences,
                        "mdLossOfVerticalityAngle", "30"));
        // maximum acceleration stored by the calibration
        maxAllowedNoMovementAcceleration = Double.parseDouble(Utils.getPrefString(preferences,
                        "mdCalibMax", "0"));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // this needs to be fed even before the grace period, so the gravity tracker is initialized
        // when the grace period expires
        gravityBaselineCollector.addSensorReading(event.values);

        if (System.currentTimeMillis() < initialGracePeriodEnd) {
            return;
        }

        computeLossOfVerticality(event);
        computeNoMovement(event);
        computeFallDetection(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        L.d("Accelerometer accuracy changed to " + accuracy);

    }

    private void computeLossOfVerticality(SensorEvent event) {
        // angle between the measured vector and the device's x-z plane; 90 degrees means the
        // vector points along the device's y axis
        float[] vector = event.values.clone();
        float length = (float) VectorUtils.length(vector);

        int zeroDegreeDeviationThresholdDegrees = 90;
        // asin of y over length lies in -90..90 degrees. For example, y = 8.5 with length 9.81
        // gives about 60. A zero-length vector gives NaN, which rounds to 0.
        int deviationDegrees =
                        (int) Math.round(Math.toDegrees(Math.asin(vector[1] / length)));
        // With the default of 30 degrees, the deviation must be at least 60 to count as vertical.
        boolean isInValidRange = deviationDegrees >=
                        zeroDegreeDeviationThresholdDegrees - maxAllowedLossOfVerticalityDegrees;
        
        // Only transitions are reported. The flag starts false, so the first report happens when
        // the device first enters the valid range.
        if (isInValidRange == lossOfVerticalityWasInValidRange) {
            return;
        }
        
        lossOfVerticalityWasInValidRange = isInValidRange;
        manDownTestActivity.onLossOfVerticalityChanged(isInValidRange);
    }

    private void computeNoMovement(SensorEvent event) {
        double accelerationLength = VectorUtils.length(
                gravityBaselineCollector.computeAcceleration(event.values));
        // With no calibration stored, the threshold is 0, so any nonzero acceleration counts as
        // movement.
        if (accelerationLength > maxAllowedNoMovementAcceleration) {
            manDownTestActivity.onMovementDetected();
        }
    }

    private void computeFallDetection(SensorEvent event) {
        double accelerationLength = VectorUtils.length(
                gravityBaselineCollector.computeAcceleration(event.values));
        // The threshold is fixed rather than calibrated. The call repeats for every reading above
        // it, so the receiver has to ignore repeats.
        if (accelerationLength > minRequiredFallDetectionAcceleration) {
            manDownTestActivity.onFallDetected();
        }
    }
}
