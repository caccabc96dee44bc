/*
 * Walks the first-run welcome screens under Robolectric, building each activity from the intent
 * the previous one started and clicking through it. The next helper drains the main looper and
 * keeps the last started intent that names a component, and skipButton finds the button that reads
 * skip. Other tests feed a QR code frame to the camera view, a gateway datagram's text to
 * MultiCastThread, and typed entries to the chooser's dialogs. Each of these then checks the
 * server address, port and client ID stored in the application preferences.
 */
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
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.QRCodeReaderActivity;
import at.newvoice.mobicall.ui.ScreenTestHost;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The first-run steps and the server setup, as a user walks them. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {

    @Before
    public void host() {
        ScreenTestHost.start();
    }

    /** The app's own screen that the activity started last (system screens it opens aside). */
    private static Intent next(Activity a) {
        // Starts posted to the main looper must run before the started-activity queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        // Drains the whole queue; intents without a component, such as those for system screens,
        // are passed over, and the last explicit one wins.
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null) found = i;
        }
        return found;
    }

    /** The button that reads "skip" (the accessibility step swaps its two buttons' roles). */
    private static View skipButton(Activity a) {
        // Text of the wanted button; views are checked in array order and the first whose text
        // matches is returned.
        String skip = a.getString(R.string.welcome_skip_permissions);
        View fallback = null;
        for (int id : new int[] {R.id.welcome_grant_permission_btn, R.id.welcome_skip_permission_btn, R.id.welcome_skip_permissions_btn}) {
            View v = a.findViewById(id);
            if (v instanceof TextView && skip.contentEquals(((TextView) v).getText())) return v;
            // If no text matches, the last non-null view among the two skip IDs is returned, never
            // the grant button; null if neither exists.
            if (v != null && id != R.id.welcome_grant_permission_btn) fallback = v;
        }
        return fallback;
    }

    @Test
    public void firstStartWalksEveryStepToTheMainScreenAndLaterStartsGoStraightThere() throws Exception {
        Activity intro = Robolectric.buildActivity(WelcomeIntroActivity.class).setup().get();
        // Skipping to the end of the intro pages makes the start button reachable.
        intro.findViewById(R.id.welcome_skipToEnd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.welcome_startNow_btn).performClick();
        Intent step = next(intro);
        int steps = 0;
        // Each step screen is built from the intent the last one started and then skipped, until
        // the settings chooser comes; the run fails once the count reaches 12.
        while (!step.getComponent().getClassName().equals(SettingsChooserActivity.class.getName())) {
            Activity a = Robolectric.buildActivity(Class.forName(step.getComponent().getClassName())
                    .asSubclass(Activity.class), step).setup().get();
            skipButton(a).performClick();
            step = next(a);
            assertTrue("stuck in the welcome steps", ++steps < 12);
        }
        assertTrue("permission steps shown: " + steps, steps > 0);
        Activity chooser = Robolectric.buildActivity(SettingsChooserActivity.class, step).setup().get();
        // MobiService announces the login this way
        chooser.sendBroadcast(new Intent("INTENT_ACTION_CONNECED"));
        // After the connected broadcast, the chooser must go on to RecordsActivity.
        assertEquals(RecordsActivity.class.getName(), next(chooser).getComponent().getClassName());

        // A later start of the intro finishes at once and goes straight to RecordsActivity.
        Activity again = Robolectric.buildActivity(WelcomeIntroActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(RecordsActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void theIntroPagesComeBackWhenTheScreenIsRecreated() {
        // recreate() sends the intro through saved state; the version line and the start button
        // must still work afterwards.
        Activity intro = Robolectric.buildActivity(WelcomeIntroActivity.class).setup().recreate().get();
        assertEquals(intro.getString(R.string.app_version) + ": 15.0.0.15008_",
                ((TextView) intro.findViewById(R.id.welcome_version)).getText().toString());
        intro.findViewById(R.id.welcome_skipToEnd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.welcome_startNow_btn).performClick();
        assertTrue(next(intro) != null);
    }

    @Test
    public void aQrCodeSeenByTheCameraStoresTheServerSettings() throws Exception {
        // Camera permission is granted up front so the reader can open the camera.
        shadowOf(NApplication.CONTEXT).grantPermissions(android.Manifest.permission.CAMERA);
        Activity chooser = Robolectric.buildActivity(SettingsChooserActivity.class).setup().get();
        chooser.findViewById(R.id.tv_qr_code_reader).performClick();
        Intent scan = next(chooser);
        Activity reader = Robolectric.buildActivity(QRCodeReaderActivity.class, scan).setup().get();

        // The shadow camera's preview size sets the code's size: a square as tall as the preview.
        android.hardware.Camera camera = android.hardware.Camera.open();
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(
                "{\"masterIp\":\"127.0.0.1\",\"masterPort\":\"4000\"}", com.google.zxing.BarcodeFormat.QR_CODE,
                size.height, size.height);
        // Preview bytes in the camera's default layout: width times height luma bytes followed by
        // half as many chroma bytes, 3/2 of the pixel count, all set to mid-grey 128.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Luma is 0 for a dark module inside the code's width and 255 elsewhere, so the
                // code sits at the left edge of a white frame.
                frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        ((com.dlazaro66.qrcodereaderview.QRCodeReaderView) reader.findViewById(R.id.qrcodeview)).onPreviewFrame(frame, camera);
        assertTrue(reader.isFinishing());
        // Hands the reader's result code and intent back to the chooser, as if the started reader
        // had returned.
        shadowOf(chooser).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        assertEquals("127.0.0.1", prefs.getString("ebServerIP", null));
        assertEquals("4000", prefs.getString("ebServerPort", null));
        // Once the server is stored, the client ID dialog must be showing.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_client_id_et).isShown());
    }

    @Test
    public void aGatewayAnnouncedByMulticastBecomesTheServer() {
        // what the multicast thread hands on for a datagram from the gateway
        assertTrue(MultiCastThread.receiveGatewayConfig("<nvgateway port=\"4000\"/>", "127.0.0.1"));
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        assertEquals("127.0.0.1", prefs.getString("ebServerIP", null));
        assertEquals("4000", prefs.getString("ebServerPort", null));
        // Only the presence of a client ID is checked, not its value.
        assertTrue(prefs.contains("ebClientID"));
    }

    @Test
    public void manualEntryStoresTheServerAndClientIdThatTheServiceReads() {
        Activity chooser = Robolectric.buildActivity(SettingsChooserActivity.class).setup().get();
        chooser.findViewById(R.id.tv_manual_settings).performClick();
        android.app.Dialog server = ShadowDialog.getLatestDialog();
        ((EditText) server.findViewById(R.id.dialog_server_settings_ipaddress_et)).setText("127.0.0.1");
        ((EditText) server.findViewById(R.id.dialog_server_settings_port_et)).setText("4000");
        // OK on the server dialog opens the client ID dialog, which is then the latest dialog.
        server.findViewById(R.id.dialog_btn_ok).performClick();
        android.app.Dialog client = ShadowDialog.getLatestDialog();
        ((EditText) client.findViewById(R.id.dialog_client_id_et)).setText("phone-7");
        client.findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        assertEquals("127.0.0.1", prefs.getString("ebServerIP", null));
        assertEquals("4000", prefs.getString("ebServerPort", null));
        // The port is stored as the string typed, and the client ID exactly as entered.
        assertEquals("phone-7", prefs.getString("ebClientID", null));
    }
}
