package com.brinovo.android.backspin.sensor.implementations;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.sensor.SensorModule;
import com.brinovo.android.backspin.sensor.abstracts.BaseSensor;

import smoothing.MovingAverage;

import java.util.LinkedList;

/**
 * Barometer-based floor estimate. Pressure is smoothed and turned into an altitude relative to a
 * ground reference. The values are kept as a history of samples, each at most 30 s older than the
 * newest event.
 */
public class AltitudeSensor extends BaseSensor {

    /**
     * Default time interval to delete old samples.
     */
    public static final int DEFAULT_ALTITUDE_MAX_VALUE_AGE_MS = 30000;

    /**
     * History of relative altitude values as samples for checking the floor.
     */
    private LinkedList<Sample> samples;

    /**
     * Relative altitude derived from the difference between the ground reference
     * and the current smoothed pressure.
     */
    private float relativeAltitude = 0f;

    /**
     * Smoothed pressure at the ground reference, -1 until the first measurement.
     */
    private float groundAltitude = -1;

    private float smoothedPressure = -1;

    private int groundFloor = 0;

    private MovingAverage pressureSmoother;

    /**
     * Default constructor.
     *
     * @param context the sensor module
     */
    public AltitudeSensor(SensorModule context) {
        super(context);
    }

    /**
     * Returns the current floor number according to altitude and the ground floor.
     *
     * @return the current floor.
     */
    public int getCurrentFloor() {
        // The int cast truncates toward zero. With level height 3.5, a relative altitude of 6.0
        // adds 1 and -6.0 adds -1.
        return groundFloor
            + (int) (relativeAltitude / sensorModule.getConfig().getLevelHeight().getValue());
    }

    /**
     * This is the real pressure related altitude, NOT allowed to use it for
     * floor detection.
     *
     * @return estimated altitude.
     */
    public float getEstimatedAltitude() {
        // Absolute altitude against standard sea-level pressure. Before the first event
        // smoothedPressure is -1.
        return SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
            smoothedPressure);
    }

    /**
     * Use this for floor detection, based on barometer.
     *
     * @return relative Altitude, relative to the ground reference.
     */
    public float getRelativeAltitude() {
        return relativeAltitude;
    }

    /**
     * Use this for floor detection, based on barometer.
     *
     * @return relative Altitude history.
     */
    public LinkedList<Sample> getRelativeAltitudeHistory() {
        return samples;
    }

    @Override
    public boolean isAvailable() {
        return this.sensorModule.isSensorAvailable(Sensor.TYPE_PRESSURE);
    }

    /**
     * Checks if floor change is possible in this area, since the relative altitude
     * has diverged more than one level in the history.
     *
     * @return true, if floor change is possible.
     */
    public synchronized boolean isFloorChangePossible() {
        Logger.Sensor.d(Thread.currentThread() + ": isFloorChangePossible");
        // Without a barometer a floor change cannot be ruled out.
        if (!isAvailable()) {
            return true;
        }
        if (this.samples.isEmpty()) {
            return false;
        }
        float minValue = this.samples.getFirst().getValue(), maxValue = minValue;
        for (Sample sample : this.samples) {
            float value = sample.getValue();
            if (value > maxValue) {
                maxValue = value;
            } else if (value < minValue) {
                minValue = value;
            }
        }
        // The two 50000 offsets cancel apart from float rounding, leaving max minus min. Example:
        // history spanning 1.0 to 5.2 with level height 4 gives 4.2 > 4, so true.
        return maxValue + 50000 - (minValue + 50000)
            > this.sensorModule.getConfig().getLevelHeight().getValue();
    }

    /**
     * Marks the current floor as ground floor (level 0) and resets the ground
     * reference to the current pressure.
     */
    public void setCurrentGroundFloor() {
        setCurrentGroundFloor(0);
    }

    /**
     * Sets the ground reference to the current smoothed pressure.
     */
    public void setRelativeAltitudeGround() {
        // Unlike setCurrentGroundFloor, this copies -1 too when no pressure has arrived, so the
        // next event takes its reading as ground.
        groundAltitude = smoothedPressure;
    }

    /**
     * Marks the current floor as the given level and resets the ground reference
     * to the current pressure, if one was measured.
     *
     * @param level which level shall be marked as ground floor?
     */
    public void setCurrentGroundFloor(int level) {
        this.groundFloor = level;
        // -1 means no pressure has been measured yet; the previous reference is kept then.
        if (this.smoothedPressure != -1) {
            this.groundAltitude = this.smoothedPressure;
        }
    }

    @Override
    protected void onStart() {
        this.sensorModule.getSensorManager()
            .registerListener(this.listener, this.sensorModule.getSensorManager()
                    .getDefaultSensor(Sensor.TYPE_PRESSURE),
                SensorManager.SENSOR_DELAY_NORMAL);
        // Each start gets a new smoother and an empty history, but groundAltitude survives
        // restarts.
        this.pressureSmoother = new MovingAverage(20);
        this.samples = new LinkedList<Sample>();
    }

    @Override
    protected void onStop() {
        this.sensorModule.getSensorManager()
            .unregisterListener(this.listener);
    }

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            smoothedPressure = pressureSmoother.filter(sensorEvent.values[0]);

            // The first reading becomes the ground reference, so relative altitude starts at 0.
            if (groundAltitude == -1) {
                groundAltitude = smoothedPressure;
            }
            // Pressure falls as altitude rises, so ground minus current is positive going up.
            // Example: ground 1000.00 and current 999.64 give 0.36 / 0.12 = 3.0.
            setRelativeAltitude((groundAltitude - smoothedPressure) / 0.12f);
            // Event timestamps are nanoseconds; dividing by 1,000,000 gives ms, matching the
            // 30,000 ms age limit.
            samples.add(new Sample(sensorEvent.timestamp / 1000000L, relativeAltitude));
            // Drops samples more than 30 s older than this event. The sample just added always
            // passes, so pruning never empties the list.
            removeOldSamples((sensorEvent.timestamp / 1000000L) - DEFAULT_ALTITUDE_MAX_VALUE_AGE_MS);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }
    };

    private void setRelativeAltitude(float relativeAltitude) {
        this.relativeAltitude = relativeAltitude;
        // Observers are notified before the new sample is appended to the history.
        notifyObservers();
    }

    private void removeOldSamples(long minTime) {
        // Samples are in arrival order, so pruning stops at the first one new enough.
        while (this.samples.getFirst().getTimestamp() < minTime) {
            this.samples.removeFirst();
        }
    }

}
