package at.newvoice.mobicall.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.StartApp;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J1 first-run steps and J2 server setup, as a user walks them. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {

    @Before
    public void host() throws Exception {
        StartApp.installProviders();
    }

    private static Intent next(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstStartWalksEveryStepToTheMainScreenAndLaterStartsGoStraightThere() throws Exception {
        Activity intro = Robolectric.buildActivity(WelcomeIntroActivity.class).setup().get();
        intro.findViewById(R.id.welcome_skipToEnd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.welcome_startNow_btn).performClick();
        Intent step = next(intro);
        int steps = 0;
        while (!step.getComponent().getClassName().equals(SettingsChooserActivity.class.getName())) {
            Activity a = Robolectric.buildActivity(Class.forName(step.getComponent().getClassName())
                    .asSubclass(Activity.class), step).setup().get();
            View skip = a.findViewById(R.id.welcome_skip_permission_btn);
            skip.performClick();
            step = next(a);
            assertTrue("stuck in the welcome steps", ++steps < 12);
        }
        assertTrue("permission steps shown: " + steps, steps > 0);
        Activity chooser = Robolectric.buildActivity(SettingsChooserActivity.class, step).setup().get();
        // MobiService announces the login this way
        chooser.sendBroadcast(new Intent("INTENT_ACTION_CONNECED"));
        assertEquals(RecordsActivity.class.getName(), next(chooser).getComponent().getClassName());

        Activity again = Robolectric.buildActivity(WelcomeIntroActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(RecordsActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void manualEntryStoresTheServerAndClientIdThatTheServiceReads() {
        Activity chooser = Robolectric.buildActivity(SettingsChooserActivity.class).setup().get();
        chooser.findViewById(R.id.tv_manual_settings).performClick();
        android.app.Dialog server = ShadowDialog.getLatestDialog();
        ((EditText) server.findViewById(R.id.dialog_server_settings_ipaddress_et)).setText("127.0.0.1");
        ((EditText) server.findViewById(R.id.dialog_server_settings_port_et)).setText("4000");
        server.findViewById(R.id.dialog_btn_ok).performClick();
        android.app.Dialog client = ShadowDialog.getLatestDialog();
        ((EditText) client.findViewById(R.id.dialog_client_id_et)).setText("phone-7");
        client.findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        assertEquals("127.0.0.1", prefs.getString("ebServerIP", null));
        assertEquals("4000", prefs.getString("ebServerPort", null));
        assertEquals("phone-7", prefs.getString("ebClientID", null));
    }
}
