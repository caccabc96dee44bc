/*
 * Robolectric tests of the settings screens and stored preferences. They check that the PIN dialog
 * turns away a wrong PIN and lets the right one in, and that every named section fragment shows at
 * least one preference. They also check that a restrictions bundle becomes preferences under the
 * app's own keys when WelcomeIntroActivity starts. The last test checks that a JSON backup
 * restores float and long values with their types. Before each test the host service is started.
 */
package at.newvoice.mobicall.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.ScreenTestHost;
import at.newvoice.mobicall.ui.welcome.WelcomeIntroActivity;
import ch.newvoice.mobicall.fragment.SettingsFragment;
import ch.newvoice.mobicall.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings behind the PIN, and settings set by an MDM. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs before every test, so the service, the WorkManager provider and the media stub exist
     * before any activity is built.
     */
    @Before
    public void host() {
        ScreenTestHost.start();
    }

    /**
     * Builds the activity, types the PIN into the latest dialog and presses OK; the caller then
     * checks isFinishing to see whether the PIN was accepted.
     */
    private static SettingsActivity openWithPin(String pin) {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets queued main-thread work run before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_password_value)).setText(pin);
        d.findViewById(R.id.dialog_btn_ok).performClick();
        return a;
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneOpensEverySection() {
        // With "0000" the activity must finish and show the wrong-password toast.
        SettingsActivity refused = openWithPin("0000");
        assertTrue(refused.isFinishing());
        assertEquals(refused.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());

        // With "1234" the activity stays open.
        assertFalse(openWithPin("1234").isFinishing());
        // Nine section names, each passed to the fragment as the "section" argument; if a section
        // yields an empty screen, the assertion message names it.
        for (String section : new String[] {"server", "sip", "loc", "key", "backup", "permission", "system", "ui", "mandown"}) {
            Bundle args = new Bundle();
            args.putString("section", section);
            // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open this fragment with the given
            // arguments, not its header list.
            Intent open = new Intent(NApplication.CONTEXT, SettingsActivity.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
            SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Reads the first fragment, on the assumption that the activity shows only the
            // requested section.
            PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
            assertTrue(section + " shows no settings", f.getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void settingsFromTheMdmAreStoredUnderTheAppsKeys() {
        // The restriction keys clientId and useTLS must show up under different preference keys:
        // ebClientID, cbSocketTLS and the isClientIdSetByMDM flag.
        Bundle mdm = new Bundle();
        mdm.putString("clientId", "phone-9");
        mdm.putBoolean("useTLS", true);
        RestrictionsManager rm = (RestrictionsManager) NApplication.CONTEXT.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(rm).setApplicationRestrictions(mdm);

        // Only starting WelcomeIntroActivity performs the import; idling afterwards lets any
        // posted work finish before the preferences are read.
        Robolectric.buildActivity(WelcomeIntroActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        assertEquals("phone-9", prefs.getString("ebClientID", null));
        assertTrue(prefs.getBoolean("isClientIdSetByMDM", false));
        assertTrue(prefs.getBoolean("cbSocketTLS", false));
    }

    @Test
    public void aRestoredBackupKeepsItsFloatAndLongSettings() {
        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        // commit writes synchronously, so the backup taken next already holds 12.5 and 30000.
        prefs.edit().putFloat("location_worstAcceptedAccuracyM", 12.5f)
                .putLong("cbMaxBeaconAge", 30000L).commit();
        String backup = Utils.androidPreferencesToJSON(prefs);
        // The float is changed after the backup is taken, so the restore has to bring 40 back to
        // 12.5.
        prefs.edit().putFloat("location_worstAcceptedAccuracyM", 40f).commit();

        assertTrue(Utils.writeJSONtoAndroidPreferences(backup, prefs));
        // Zero tolerance requires exactly 12.5; getFloat and getLong throw ClassCastException if
        // the restore stored the values under another type.
        assertEquals(12.5f, prefs.getFloat("location_worstAcceptedAccuracyM", 0f), 0f);
        assertEquals(30000L, prefs.getLong("cbMaxBeaconAge", 0L));
    }
}
