/*
 * Picks its sensor in the constructor, preferring the step detector and falling back to the
 * accelerometer, and registers itself right away. Each counted event restarts a main-thread timer,
 * so STOPPED only follows a 3 s pause. setStatus forwards real changes only, never repeats.
 */
package ch.newvoice.mobicall.util;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells whether the user walks: every step (from the step detector, or an acceleration that departs
 * from gravity by more than STEP_ACCELERATION where the phone has no step detector) sets WALKING, and
 * STOP_AFTER_MS without a step sets STOPPED. The listener hears each change.
 */
public class StepCounter implements SensorEventListener {

    private static final long STOP_AFTER_MS = 3000;
    private static final double STEP_ACCELERATION = 1.5;

    public enum WalkingStatus {
        STATUS_WALKING,
        STATUS_STOPPED
    }

    public interface IWalkingStatusListener {
        void onWalkingStatusChanged(WalkingStatus newStatus);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStop = () -> setStatus(WalkingStatus.STATUS_STOPPED);
    private IWalkingStatusListener mListener;
    private WalkingStatus mStatus = WalkingStatus.STATUS_STOPPED;

    public StepCounter(SensorManager sensorManager, PackageManager packageManager) {
        Sensor sensor = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)
                ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) : null;
        // The accelerometer is used without a step detector, or when the feature is claimed but no
        // sensor comes back. With neither sensor, no events arrive and the status stays STOPPED.
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void setWalkingStatusListener(IWalkingStatusListener listener) {
        mListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer readings near gravity are ignored: at rest the length is about 9.81 m/s²,
        // which differs by less than 1.5. A length of 11.5 differs by 1.69 and counts as a step.
        // Step detector events always count.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
                && Math.abs(VectorUtils.length(event.values) - SensorManager.GRAVITY_EARTH) < STEP_ACCELERATION) {
            return;
        }
        // Removing the pending stop first keeps a single timer, so the 3 s start from the latest
        // step.
        mHandler.removeCallbacks(mStop);
        mHandler.postDelayed(mStop, STOP_AFTER_MS);
        setStatus(WalkingStatus.STATUS_WALKING);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void setStatus(WalkingStatus status) {
        if (status != mStatus) {
            mStatus = status;
            if (mListener != null) {
                mListener.onWalkingStatusChanged(status);
            }
        }
    }
}
