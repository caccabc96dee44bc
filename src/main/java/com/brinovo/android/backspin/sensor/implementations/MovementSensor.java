package com.brinovo.android.backspin.sensor.implementations;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brinovo.android.backspin.sensor.SensorModule;
import com.brinovo.android.backspin.sensor.abstracts.BaseSensor;

/**
 * Detects step-like motion. Peaks above 0.6 with alternating sign, each within 1.5 s of the last,
 * build a score. Past 3 the user counts as moving; 750 ms without any peak resets the state and
 * score.
 */
public class MovementSensor extends BaseSensor {

    /**
     * Minimum absolute acceleration value treated as a peak.
     */
    public static final float MOVEMENT_THRESHOLD = 0.6f;

    /**
     * Maximum time interval between negative and positive accelerations to be treated as step (in ms).
     */
    public static final int MOVEMENT_MAX_MS_BETWEEN_SIGNUM_CHANGE = 1500;

    /**
     * Peak score that has to be exceeded to be seen as a "isUserMoving" motion.
     */
    public static final int MOVEMENT_NUMBER_OF_CORRECT_PEAKS_REQUIRED = 3;

    /**
     * Time without a peak (in ms) after which the user is no longer seen as moving.
     */
    public static final int MOVEMENT_TIME_WITHOUT_CORRECT_PEAK_TILL_STOP = 750;

    /**
     * Scale for each correct peak.
     */
    public static final int MOVEMENT_PEAK_FACTOR = 10;

    /**
     * Alpha of the low-pass filter isolating gravity.
     */
    public static final float MOVEMENT_LOW_PASS_FILTER_ALPHA = 0.9f;

    /**
     * State of motion detection.
     */
    private boolean userMoving;

    /**
     * Internal score for peak producing.
     */
    private float peakScore;

    /**
     * Sign of the last peak. Part of the sinusodial signal detection.
     */
    private int lastDirection;

    /**
     * Angle between y-axis of the device and gravity.
     */
    private float yAngle;

    /**
     * Angle between x-axis of the device and gravity.
     */
    private float xAngle;

    /**
     * Time (in ms) of the last peak exceeding MOVEMENT_THRESHOLD, -1 before the first one.
     */
    private long lastMotionTime;

    float[] gravity = new float[3];

    float[] linearAcceleration = new float[3];

    private SensorEventListener gravityListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            // acos(y / 9.81) is 0 when y carries full gravity and PI/2 when it carries none;
            // readings beyond ±9.81 give NaN.
            yAngle = (float) Math.acos(y / 9.81f);
            xAngle = (float) Math.acos(x / 9.81f);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }

    };

    private SensorEventListener linearAccelerationListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            // This path passes x and y, as the accelerometer fallback does.
            processMotion(x, y, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //ignored
        }

    };

    private SensorEventListener accelerometerListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Gravity starts at zero, so this filter needs several events to settle. After 10
            // events it reaches 1 - 0.9^10 ≈ 65% of a constant reading.
            final float alpha = 0.9f;
            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1f - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1f - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1f - alpha) * event.values[2];

            // Remove the gravity contribution with the high-pass filter.
            linearAcceleration[0] = event.values[0] - gravity[0];
            linearAcceleration[1] = event.values[1] - gravity[1];
            linearAcceleration[2] = event.values[2] - gravity[2];

            // Check incline for calculating upright forward/backward-acceleration
            yAngle = (float) Math.acos(gravity[1] / 9.81f);
            xAngle = (float) Math.acos(gravity[0] / 9.81f);

            processMotion(linearAcceleration[0], linearAcceleration[1], event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }

    };

    /**
     * Default constructor for the detector with all default values.
     *
     * @param context the sensor module.
     */
    public MovementSensor(SensorModule context) {
        super(context);
        // Starting at true makes the setUserMoving(false) in onStart a real change, so observers
        // are notified.
        this.userMoving = true;
        this.yAngle = 0;
        this.xAngle = 0;
        this.lastMotionTime = -1;
    }

    /**
     * The output of this movement detector. If the accelerometer is accessible, it recognizes
     * small movements signalizing the user is trying to move, so it's not for recognizing motion
     * successfully, if you're inside a moving bus, for example.
     *
     * @return the state of the movement detector derived from step-like motion
     */
    public boolean isUserMoving() {
        return this.userMoving;
    }

    @Override
    protected void onStop() {
        this.sensorModule.getSensorManager().unregisterListener(this.gravityListener);
        this.sensorModule.getSensorManager().unregisterListener(this.linearAccelerationListener);
        this.sensorModule.getSensorManager().unregisterListener(this.accelerometerListener);
    }

    @Override
    protected void onStart() {
        // Without an accelerometer no listener is registered and the user stays not moving.
        if (sensorModule.isSensorAvailable(Sensor.TYPE_ACCELEROMETER)) {
            if (sensorModule.isSensorAvailable(Sensor.TYPE_GYROSCOPE)) {
                // With gyroscope: gravity + linear acceleration, no fallback listener needed
                sensorModule.getSensorManager()
                        .registerListener(this.gravityListener,
                                this.sensorModule.getSensorManager().getDefaultSensor(Sensor
                                        .TYPE_GRAVITY),
                                SensorManager.SENSOR_DELAY_UI);
                sensorModule.getSensorManager()
                        .registerListener(this.linearAccelerationListener,
                                this.sensorModule.getSensorManager().getDefaultSensor(Sensor
                                        .TYPE_LINEAR_ACCELERATION),
                                SensorManager.SENSOR_DELAY_UI);
                accelerometerListener = null;
            } else {
                // Fallback: just the accelerometer listener
                sensorModule.getSensorManager().registerListener(this.accelerometerListener,
                        this.sensorModule.getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
                linearAccelerationListener = null;
                gravityListener = null;
            }
        }
        setUserMoving(false);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    private void processMotion(float x, float y, long timestamp) {
        // cos(PI/2 - yAngle) equals sin(yAngle), so the second term of stepIndic works out to -y *
        // sin²(yAngle).
        float verticalPart = -y * (float) Math.sin(yAngle);
        float stepIndic = (float) Math.cos(xAngle) * x
                + (float) Math.cos(Math.PI / 2 - yAngle) * verticalPart;
        // Nanoseconds to milliseconds, the unit of the time constants.
        long actualTime = timestamp / 1000000L;
        // check for step-like motion
        if (Math.abs(stepIndic) > MOVEMENT_THRESHOLD) {
            // The first peak only records its time. The second sees lastDirection 0, so the
            // product is 0 and nothing scores; scoring starts with the third peak.
            if (!(this.lastMotionTime == -1)) {
                // A peak counts if its sign differs from the last one and it follows
                // quickly enough
                if (this.lastDirection * stepIndic < 0
                        && actualTime - this.lastMotionTime < MOVEMENT_MAX_MS_BETWEEN_SIGNUM_CHANGE) {

                    // Score grows with peak size. A 1.2 peak adds 1.2 / 9.81 * 10 ≈ 1.22, so two
                    // such peaks (2.45) stay below 3 and three (3.67) exceed it.
                    this.peakScore += (Math.abs(stepIndic) / 9.81f) * MOVEMENT_PEAK_FACTOR;
                    if (this.peakScore > MOVEMENT_NUMBER_OF_CORRECT_PEAKS_REQUIRED) {
                        setUserMoving(true);
                    }
                }

                if (stepIndic > 0) {
                    this.lastDirection = 1;
                } else {
                    this.lastDirection = -1;
                }
            }
            // Updated on every peak above the threshold, scored or not, so unscored peaks still
            // hold off the 750 ms reset.
            this.lastMotionTime = actualTime;
        }
        // Before the first peak lastMotionTime is -1, so this holds on every event and keeps the
        // user not moving.
        if (actualTime - this.lastMotionTime > MOVEMENT_TIME_WITHOUT_CORRECT_PEAK_TILL_STOP) {
            setUserMoving(false);
            this.peakScore = 0;
        }
    }

    private void setUserMoving(boolean b) {
        // XOR is true only when the value changes, so observers hear only real transitions.
        if (b ^ this.userMoving) {
            this.userMoving = b;
            notifyObservers();
        }
    }
}
