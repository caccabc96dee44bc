package com.brinovo.android.backspin.sensor.implementations;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.sensor.SensorModule;
import com.brinovo.android.backspin.sensor.abstracts.BaseSensor;

import smoothing.SmoothingFilter;

import java.util.List;

/**
 * Provides methods for the retrieval of yaw (orientation around vertical axis) and pitch (tilt) and
 * roll (tilt) of a device. Current magnetic north is yaw = 0*. Prefers to use the android rotation
 * vector sensor.
 */
public class OrientationSensor extends BaseSensor {

    /**
     * Alpha of the accelerometer low-pass filter.
     */
    public static final float ORIENTATION_LOW_PASS_FILTER_ALPHA = 0.8f;

    /**
     * Created in onStart, and only when one of the listener paths is chosen.
     */
    private SmoothingFilter headingFilter;
    /**
     * If available.
     */
    private boolean hasMagnetometer = false;

    private boolean hasRotationVector = false;

    private boolean hasAccelerometer = false;

    /**
     * Value of yaw in radians - no regard of signal inclination (can be negative).
     */
    private float yaw = 0;

    /**
     * Filtered real value of yaw.
     */
    private float smoothedYaw = 0;

    /**
     * Value of pitch in radians.
     */
    private float pitch = 0;

    /**
     * Value of roll in radians.
     */
    private float roll = 0;

    /**
     * Starts at zero. With alpha 0.8, five accelerometer events reach only 1 - 0.8^5 ≈ 67% of a
     * constant reading, and magnetic events use whatever value is current.
     */
    float[] smoothedAccelerometer = new float[3];


    private SensorEventListener rotationVectorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Both getRotationMatrixFromVector and getOrientation accept this 4x4 form.
            float[] R = new float[16];
            SensorManager.getRotationMatrixFromVector(R, event.values);

            // Quantize the yaw to steps of PI/8 before filtering it
            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);
            float myYaw = orientation[0];
            // getOrientation gives azimuth in [-PI, PI]. Shifting negatives by 2PI yields [0,
            // 2PI), so the modulo below always rounds down.
            if (myYaw < 0) {
                myYaw += (2 * Math.PI);
            }
            // 0.3926991 is PI/8, so yaw is rounded down to one of 16 headings. Example: 1.0 rad
            // becomes 1.0 - (1.0 % 0.3927) = 0.7854.
            myYaw = myYaw - (myYaw % 0.3926991f);

            OrientationSensor.this.smoothedYaw = (headingFilter.filter(myYaw));


            // yaw keeps the raw azimuth in [-PI, PI]; only smoothedYaw derives from the shifted,
            // quantized value.
            OrientationSensor.this.yaw = orientation[0];
            OrientationSensor.this.pitch = orientation[1];
            OrientationSensor.this.roll = orientation[2];

            // Observers are notified on every rotation event.
            notifyObservers();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }
    };

    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Isolate the force of gravity with the low-pass filter.
            smoothedAccelerometer[0] = ORIENTATION_LOW_PASS_FILTER_ALPHA * smoothedAccelerometer[0]
                    + (1f - ORIENTATION_LOW_PASS_FILTER_ALPHA) * event.values[0];
            smoothedAccelerometer[1] = ORIENTATION_LOW_PASS_FILTER_ALPHA * smoothedAccelerometer[1]
                    + (1f - ORIENTATION_LOW_PASS_FILTER_ALPHA) * event.values[1];
            smoothedAccelerometer[2] = ORIENTATION_LOW_PASS_FILTER_ALPHA * smoothedAccelerometer[2]
                    + (1f - ORIENTATION_LOW_PASS_FILTER_ALPHA) * event.values[2];

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }
    };

    private SensorEventListener magneticListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Quantize the yaw to steps of PI/8 before filtering it
            float[] R = new float[16];
            // The rotation matrix combines the low-pass filtered gravity with the raw magnetic
            // reading.
            if (!SensorManager.getRotationMatrix(R, null /*I*/, smoothedAccelerometer, event.values)) {
                return;
            }

            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);
            float myYaw = orientation[0];
            if (myYaw < 0) {
                myYaw += (2 * Math.PI);
            }
            myYaw = myYaw - (myYaw % 0.3926991f);

            OrientationSensor.this.smoothedYaw = headingFilter.filter(myYaw);

            OrientationSensor.this.yaw = orientation[0];
            OrientationSensor.this.pitch = orientation[1];
            OrientationSensor.this.roll = orientation[2];
            notifyObservers();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not used
        }
    };


    /**
     * Default constructor.
     *
     * @param context the sensor module.
     */
    public OrientationSensor(SensorModule context) {
        super(context);

    }

    /**
     * Get current pitch of the device.
     *
     * @return the pitch in radians
     */
    public float getPitch() {
        return this.pitch;
    }

    /**
     * @return roll in radians, not pitch/yaw sign related.
     */
    public float getRoll() {
        return this.roll;
    }

    /**
     * Returns improved yaw value.
     *
     * @return smoothed yaw.
     */
    public float getSmoothedYaw() {
        return this.smoothedYaw;
    }

    /**
     * Get unfiltered current yaw of the device in radians.
     *
     * @return yaw
     */
    public float getYaw() {
        return this.yaw;
    }

    @Override
    protected void onStart() {
        // The has* flags come from the full sensor list, while the listener choice below uses
        // isSensorAvailable. onStop relies on both agreeing.
        List<Sensor> sensors = this.sensorModule.getSensorManager().getSensorList(Sensor.TYPE_ALL);
        for (int i = 0; i < sensors.size(); i++) {
            switch (sensors.get(i).getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    this.hasMagnetometer = true;
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    this.hasRotationVector = true;
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    this.hasAccelerometer = true;
                    break;
                default:
                    // other sensors are not relevant here
            }

        }
        // Prefer the rotation vector
        if (this.sensorModule.isSensorAvailable(Sensor.TYPE_ROTATION_VECTOR)) {
            Logger.Sensor.v("OrientationSensor using RotationVector");
            this.sensorModule.getSensorManager().registerListener(this.rotationVectorListener,
                    this.sensorModule.getSensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_UI);
            this.accelerometerListener = null;
            this.magneticListener = null;
            // 6.2831855 is 2PI, the range of the shifted yaw passed to the filter.
            headingFilter = new SmoothingFilter(8, 6.2831855f);
        } else if (this.sensorModule.isSensorAvailable(Sensor.TYPE_MAGNETIC_FIELD) && this.sensorModule
            .isSensorAvailable(Sensor.TYPE_ACCELEROMETER)) {
            Logger.Sensor.v("OrientationSensor using Accelerometer&Compass");
            this.sensorModule.getSensorManager()
                    .registerListener(this.accelerometerListener,
                            this.sensorModule.getSensorManager()
                                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_UI);
            this.sensorModule.getSensorManager()
                    .registerListener(this.magneticListener,
                            this.sensorModule.getSensorManager()
                                    .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                            SensorManager.SENSOR_DELAY_UI);
            this.rotationVectorListener = null;
            headingFilter = new SmoothingFilter(8, 6.2831855f);
        } else {
            // With no listener, yaw, pitch and roll keep their last values (0 initially) and
            // observers are never notified.
            Logger.Sensor.v("using no sensors");
        }
    }

    @Override
    protected void onStop() {
        // Same branch order as onStart: rotation vector first, then accelerometer with
        // magnetometer.
        if (this.hasRotationVector) {
            this.sensorModule.getSensorManager().unregisterListener(this.rotationVectorListener);
        } else if (this.hasMagnetometer && this.hasAccelerometer) {
            this.sensorModule.getSensorManager().unregisterListener(this.accelerometerListener);
            this.sensorModule.getSensorManager().unregisterListener(this.magneticListener);
        }

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

}
