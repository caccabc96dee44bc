/*
 * Checks whether NFC is present and switched on, and opens the system wireless settings so the
 * user can switch it on there.
 */
package ch.newvoice.mobicall.util;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.Toast;

import at.newvoice.mobilib.R;

public class NfcUtils {

    private NfcUtils() {}

    /**
     * When the device has no NFC adapter, shows a short toast and returns false. Otherwise reports
     * whether NFC is enabled.
     */
    public static boolean isNfcEnabled(Context ctx) {
        if (NfcAdapter.getDefaultAdapter(ctx) == null) {
            Toast.makeText(ctx, R.string.no_nfc_support, Toast.LENGTH_SHORT).show();
            return false;
        }

        return NfcAdapter.getDefaultAdapter(ctx).isEnabled();
    }

    public static void enableNfc(Context ctx) {
        ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }


}
