package ch.newvoice.mobicall.lwp;

import static at.newvoice.mobicall.DeviceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;


import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.ui.countdown.ManDownCountdownPopUp;

/**
 * J11: ManDown (initialized by MobiService) detects a fall in the accelerometer's events, opens the
 * countdown, and when nobody answers in time the fall alarm 102 goes out. Starting lone-worker mode
 * needs a server link, so the events go to ManDown's listener directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ManDownTest {

    private static void feed(Sensor sensor, float magnitude) {
        // ManDown looks at every 12th reading only
        for (int i = 0; i < 12; i++) {
            ManDown.getInstance().onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[]{0f, magnitude, 0f}).setTimestamp(i).build());
        }
    }

    @Test
    public void fallOpensCountdownThenRaisesAlarm102() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app().getSystemService(SensorManager.class)).addSensor(accelerometer);
        NApplication.getApplicationSharedPreferences().edit().putInt("mdSensi", 100)
                .putString("mdSecBeforeAlarmIsSentFall", "5")
                .putBoolean("cbPlaySoundOnFall", false).putBoolean("cbPlaySoundAfterAlarmIsSentFall", false).commit();
        startMobiService();

        feed(accelerometer, 2f);   // free fall: below the lower threshold
        feed(accelerometer, 25f);  // impact: above the upper threshold
        Intent countdown = shadowOf(app()).getNextStartedActivity();
        assertEquals(ManDownCountdownPopUp.class.getName(), countdown.getComponent().getClassName());
        assertEquals(5, countdown.getIntExtra("countdownS", 0));
        assertEquals(-1, lastTae());

        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(102, lastTae());
        assertEquals(1, launchedAlarms());
    }
}
