/*
 * Robolectric tests of BasicPopUp. In the first, native beacon location is enabled,
 * BLUETOOTH_CONNECT is granted and the adapter is off before the service starts. The service is
 * then told that Bluetooth went off and must launch BasicPopUp. Accepting it must turn the adapter
 * on again and close the pop-up. In the second, a pop-up started only with title and message
 * resource IDs, and no result receiver, must still close when accepted.
 */
package at.newvoice.mobicall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.BasicPopUp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth pop-up that a beacon user gets when Bluetooth goes off turns it back on; accept closes a pop-up. */
@RunWith(RobolectricTestRunner.class)
public class SmallPopUpsTest {

    @Test
    public void bluetoothOffAsksAndYesTurnsItOn() {
        // Beacon location, the permission and the disabled adapter are all set before the service
        // starts, so the service starts in that state.
        NApplication.getApplicationSharedPreferences().edit().putBoolean("cbEnableNativeBeaconLocation", true).commit();
        shadowOf(NApplication.CONTEXT).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        MobiService service = ScreenTestHost.start();

        // Called directly instead of through a broadcast; the two-second idle lets posted or
        // delayed work start the pop-up.
        service.onBluetoothDisabled();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The pop-up must be started by the service, so the intent is taken from the service's
        // shadow.
        Intent asked = shadowOf(service).getNextStartedActivity();
        assertEquals(BasicPopUp.class.getName(), asked.getComponent().getClassName());

        BasicPopUp popUp = Robolectric.buildActivity(BasicPopUp.class, asked).setup().get();
        popUp.findViewById(R.id.popup_btn_accept).performClick();
        // Lets work that the click posted run before the adapter state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(adapter.isEnabled());
        assertTrue(popUp.isFinishing());
    }

    @Test
    public void acceptClosesAPopUpOpenedWithoutAResultReceiver() {
        // All three extras are string resource IDs, and the intent has no result receiver extra.
        Intent asked = new Intent(NApplication.CONTEXT, BasicPopUp.class).putExtra(BasicPopUp.ACTIVITY_TITLE, R.string.nfc_off)
                .putExtra(BasicPopUp.TITLE, R.string.nfc_settings).putExtra(BasicPopUp.MESSAGE, R.string.nfc_needed);
        BasicPopUp popUp = Robolectric.buildActivity(BasicPopUp.class, asked).setup().get();
        popUp.findViewById(R.id.popup_btn_accept).performClick();
        assertTrue(popUp.isFinishing());
    }
}
