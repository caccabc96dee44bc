/*
 * Drives fall detection end to end. A StandInServer gives MobiService a server to connect to; the
 * test waits for the link, starts lone-worker mode, and checks that ManDown listens on a shadow
 * accelerometer. Two bursts of readings, low and then high, open the countdown activity with the 5
 * s set in preferences. Advancing the main looper by 5 s of virtual time without an answer then
 * launches the fall alarm. The ManDown singleton outlives each test, so the @After method turns
 * lone-worker mode off.
 */
package ch.newvoice.mobicall.lwp;

import static at.newvoice.mobicall.DeviceTestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.TimeUnit;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;
import at.newvoice.mobicall.net.StandInServer;
import at.newvoice.mobicall.ui.countdown.ManDownCountdownPopUp;
import at.newvoice.mobicall.ui.welcome.WelcomeController;

import ch.newvoice.mobicall.settings.MobicallServerSettings;

/**
 * With the server link up, lone-worker mode starts (ManDown, initialized by MobiService), the
 * accelerometer reports a fall, the countdown opens, and when nobody answers in time the fall alarm
 * 102 goes out.
 */
@RunWith(RobolectricTestRunner.class)
public class ManDownTest {
    private StandInServer server;

    /**
     * Sends 12 events with the same y value and timestamps 0 to 11, so whichever reading ManDown
     * samples carries the magnitude.
     */
    private static void feed(ShadowSensorManager sensors, Sensor sensor, float magnitude) {
        // ManDown looks at every 12th reading only
        for (int i = 0; i < 12; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[]{0f, magnitude, 0f}).setTimestamp(i).build());
        }
    }

    @Test
    public void fallOpensCountdownThenRaisesAlarm102() throws Exception {
        server = new StandInServer();
        ShadowSensorManager sensors = shadowOf(app().getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // Resets a static field that earlier code in the same JVM may have changed.
        MobiService.MASTER_SERVER_SETTINGS = new MobicallServerSettings(); // as in a fresh process
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        app().getSharedPreferences(WelcomeController.WELCOME_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(WelcomeController.FIRST_APP_START_COMPLETE_KEY, true).commit();
        // Sensitivity 100 and a 5 s countdown before the fall alarm; sound on fall and after
        // sending is turned off.
        NApplication.getApplicationSharedPreferences().edit().putString("ebServerIP", "127.0.0.1")
                .putString("ebServerPort", String.valueOf(server.port)).putString("ebClientID", "phone7").putString("fcm_token", "standin-token")
                .putBoolean("useManDown", true).putInt("mdSensi", 100).putString("mdSecBeforeAlarmIsSentFall", "5")
                .putBoolean("cbPlaySoundOnFall", false).putBoolean("cbPlaySoundAfterAlarmIsSentFall", false).commit();
        MobiService service = startMobiService();
        // Up to 6000 × 20 ms = 120 s of wall time, idling each round, until the service reports a
        // server connection.
        for (int i = 0; i < 6000 && !service.isConnectedToAnyServer(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(ManDown.getInstance().startLoneWorker());
        assertTrue(sensors.hasListener(ManDown.getInstance(), accelerometer));
        assertNotNull(server.await("<", 0));

        feed(sensors, accelerometer, 2f);   // free fall: below the lower threshold
        feed(sensors, accelerometer, 25f);  // impact: above the upper threshold
        // Started activities are drained until the countdown popup appears; any other activity
        // started in between is skipped.
        Intent countdown = shadowOf(app()).getNextStartedActivity();
        while (countdown != null && !ManDownCountdownPopUp.class.getName().equals(countdown.getComponent().getClassName())) {
            countdown = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull(countdown);
        // The 5 comes from mdSecBeforeAlarmIsSentFall, set above.
        assertEquals(5, countdown.getIntExtra("countdownS", 0));
        // lastTae returns -1 here, so no alarm has gone out while the countdown runs.
        assertEquals(-1, lastTae());

        // Exactly the 5 s countdown passes in virtual time with no answer.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(TaeAlarmBroadcast.LAUNCH_FALL_IMPACT, lastTae());
        assertEquals(1, launchedAlarms());
    }

    @After
    public void stop() throws Exception {
        // ManDown is a singleton that outlives the test, so lone-worker mode is stopped here
        // before the server goes down.
        ManDown.getInstance().stopLoneWorker();
        if (server != null) server.stop();
    }
}
