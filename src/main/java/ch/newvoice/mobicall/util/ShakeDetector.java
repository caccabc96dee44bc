package ch.newvoice.mobicall.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Counts shakes of the phone from accelerometer events: a shake is an acceleration above 2.7 g, shakes
 * closer than 500 ms count once, and the count starts over after 3 s without a shake. The listener gets
 * the running count at every shake.
 */
public class ShakeDetector implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    public interface OnShakeListener {
        void onShake(int count);
    }

    private OnShakeListener mListener;
    private long mShakeTimestamp;
    private int mShakeCount;

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener == null) {
            return;
        }
        double gForce = VectorUtils.length(event.values) / SensorManager.GRAVITY_EARTH;
        if (gForce <= SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
            return;
        }
        if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
            mShakeCount = 0;
        }
        mShakeTimestamp = now;
        mShakeCount++;
        mListener.onShake(mShakeCount);
    }
}
