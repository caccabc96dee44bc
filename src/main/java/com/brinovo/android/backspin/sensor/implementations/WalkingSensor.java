/*
 * Turns motion sensor events into gravity and linear acceleration in units of g, with the z axis
 * negated, and feeds each sample to processSample. Devices with a gyroscope use the gravity and
 * linear acceleration sensors, while others low-pass filter the raw accelerometer. analyze lets
 * the subclass correct the gravity-weighted acceleration, then stores a weighted average and
 * standard deviation of the history in currentWeightedAverage before the subclass hook
 * onAccelerationUpdated runs. Subclasses report their result through setWalking, which notifies
 * observers only on a change.
 */
package com.brinovo.android.backspin.sensor.implementations;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.sensor.SensorModule;
import com.brinovo.android.backspin.sensor.abstracts.BaseSensor;

import java.util.ArrayList;
import java.util.List;

public abstract class WalkingSensor extends BaseSensor {

    /**
     * Gravity vector in units of g; the listeners divide by 9.81 and flip the sign of z.
     */
    public static class Gravity {
        public final double x;
        public final double y;
        public final double z;
        public Gravity(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class Acceleration {
        public final double x;
        public final double y;
        public final double z;
        public Acceleration(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * One analysis result: the weighted history average, its standard deviation, the wall-clock
     * time in ms and the corrected acceleration.
     */
    public static class WeightedAverageAcceleration {

        public final double weightedAverage;
        public final double standardDeviation;
        public final double timestamp;
        public final Acceleration accelerationData;

        public WeightedAverageAcceleration(double weightedAverage, double standardDeviation,
                                           double timestamp, Acceleration accelerationData) {
            this.weightedAverage = weightedAverage;
            this.standardDeviation = standardDeviation;
            this.timestamp = timestamp;
            this.accelerationData = accelerationData;
        }

    }

    private SensorEventListener gravityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the latest gravity reading is kept, and the next linear acceleration event
            // reads it.
            gravity = new Gravity(event.values[0] / 9.81,
                    event.values[1] / 9.81,
                    event.values[2] / -9.81);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not used
        }

    };

    private SensorEventListener linearAccelerationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            acceleration = new Acceleration(event.values[0] / 9.81,
                    event.values[1] / 9.81,
                    event.values[2] / -9.81);
            if (gravity != null) {
                processSample();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }

    };

    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Scaled to units of g with the z axis negated, like the sensor path.
            final float alpha = 0.9f;
            final double ax = event.values[0] / 9.81;
            final double ay = event.values[1] / 9.81;
            final double az = event.values[2] / -9.81;
            // Low-pass filter with alpha 0.9, so gravity moves 10 percent toward each raw reading.
            // Starting from zero, a steady 1 g on x gives gravity.x 0.1 after one event and 0.19
            // after two.
            Gravity smoothedGravity = new Gravity(alpha * gravity.x + (1f - alpha) * ax,
                    alpha * gravity.y + (1f - alpha) * ay,
                    alpha * gravity.z + (1f - alpha) * az);
            gravity = smoothedGravity;

            // What is left after removing the filtered gravity is the linear acceleration; in the
            // example above, x is 0.9 g after the first event.
            acceleration = new Acceleration(ax - gravity.x,
                    ay - gravity.y,
                    az - gravity.z);
            processSample();

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }

    };

    /**
     * processSample drops entries from the front while the history holds more than this, so at
     * most this many remain (five by default), and the oldest go first.
     */
    public static double kAccelerationHistorySize = 5;

    protected Gravity gravity = new Gravity(0, 0, 0);

    protected Acceleration acceleration;

    protected boolean walking;

    protected List<Double> accelerationHistory = new ArrayList<>();

    protected List<WeightedAverageAcceleration> weightedAverages = new ArrayList<WeightedAverageAcceleration>();

    protected List<WeightedAverageAcceleration> previousWeightedAverages = new ArrayList<WeightedAverageAcceleration>();

    /**
     * Null until the first sample has been analyzed.
     */
    protected WeightedAverageAcceleration currentWeightedAverage;

    public static double kAccelerationPeakMaxInterval = 2000.0;
    public static final double kAccelerationPeakAverage = 1.0;
    public static double kStandardScoreWalkingThreshold = 0.03;

    protected WeightedAverageAcceleration walkingAverage;
    protected WeightedAverageAcceleration standingAverage;

    public WalkingSensor(SensorModule context) {
        super(context);
    }


    private void processSample() {
        // Limit acceleration history size
        while (accelerationHistory.size() > kAccelerationHistorySize) {
            accelerationHistory.remove(0);
        }
        analyze(acceleration, gravity);
        onAccelerationUpdated();
    }

    public WeightedAverageAcceleration getCurrentWeightedAverage() {
        return currentWeightedAverage;
    }

    @Override
    protected void onStart() {
        // accelerometer
        if (this.sensorModule.isSensorAvailable(Sensor.TYPE_ACCELEROMETER)) {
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
                // The unused listener references are cleared. Without an accelerometer, no
                // listener is registered at all.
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

        // walking starts false, so the first start sends no notification. After a stop, this turns
        // true back to false and notifies.
        setWalking(false);
    }

    public boolean isWalking() {
        return this.walking;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    protected void onStop() {
        // accelerometer
        sensorModule.getSensorManager().unregisterListener(gravityListener);
        sensorModule.getSensorManager().unregisterListener(linearAccelerationListener);
        sensorModule.getSensorManager().unregisterListener(accelerometerListener);

        // After stopping, isWalking returns true, and observers are told if it was false.
        setWalking(true);
    }

    protected void setWalking(boolean walking) {
        // The XOR is true only when the new value differs, so repeated calls with the same value
        // notify nobody.
        if (walking ^ this.walking) {
            this.walking = walking;
            Logger.Sensor.v(this.walking + "");
            notifyObservers();
        }
    }

    private void analyze(Acceleration acceleration, Gravity gravity) {
        // Each axis is scaled by the sine of its gravity component times pi/2. An axis carrying 1
        // g of gravity keeps its full value, one with 0 g is zeroed, and 0.5 g gives about 0.71.
        acceleration = correctAcceleration(acceleration.x * Math.sin(gravity.x * Math.PI * 0.5),
            acceleration.y * Math.sin(gravity.y * Math.PI * 0.5),
            acceleration.z * Math.sin(gravity.z * Math.PI * 0.5));

        double sum = 0, counter = 0;
        for (int i = 0; i < accelerationHistory.size(); i++) {
            // Each entry is weighted by its index, so the oldest gets weight 0 and the newest the
            // most; for a history [a, b, c] the average is (b + 2c) / 3.
            sum += (accelerationHistory.get(i)) * i;
            counter += i;
        }
        // With fewer than two entries, counter is 0 and the average is NaN, which also makes the
        // standard deviation NaN.
        double average = sum / counter;

        // standard deviation
        double deviation = 0;
        for (Double acce : accelerationHistory) {
            deviation += Math.pow(acce - average, 2);
        }
        // Population standard deviation around the weighted average, dividing by the entry count
        // rather than by the count minus one.
        double sd = Math.sqrt(deviation / accelerationHistory.size());

        // The timestamp is wall-clock time from System.currentTimeMillis, not the sensor event
        // time.
        currentWeightedAverage = new WeightedAverageAcceleration(average, sd,
                System.currentTimeMillis(), acceleration);
    }

    protected abstract Acceleration correctAcceleration(double x, double y, double z);

    protected abstract void onAccelerationUpdated();

}
