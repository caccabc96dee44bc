/*
 * Builds, once in the constructor, an alert telling the user Wi-Fi is off, with a dismiss button
 * and a button that switches Wi-Fi on; show() only displays the prepared dialog.
 */
package ch.newvoice.mobicall.handler;

import android.app.Activity;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.dialogs.ADialog;

import ch.newvoice.mobicall.util.Utils;

public class WiFiDisabledPopup
{
    private Activity m_Activity;

    private String getString(int resID) { return m_Activity.getString(resID); }
    private NApplication mApplication;

    private final ADialog alertDialog;

    public WiFiDisabledPopup(final Activity activity)
    {
        m_Activity = activity;
        // The application is kept because the Wi-Fi toggle is given the NApplication rather than
        // the activity.
        mApplication = (NApplication) activity.getApplication();
        alertDialog = new ADialog(activity);
        alertDialog.setTitle( getString( at.newvoice.mobilib.R.string.wifi_disabled_title ));
        alertDialog.setMessage( getString( at.newvoice.mobilib.R.string.wifi_disabled_message ));
        alertDialog.setType( ADialog.Type.alert );
        alertDialog.setIcon(at.newvoice.mobicall.R.drawable.alert);
        alertDialog.setButton(getString( at.newvoice.mobilib.R.string.dialog_about_ok ),
                view -> alertDialog.dismiss()
        );
        alertDialog.setButton2(getString( at.newvoice.mobilib.R.string.turn_on_wifi ),
                view -> {
                    alertDialog.dismiss();
                    Utils.setWiFiEnabled(mApplication, true);
                    // Besides enabling Wi-Fi it stores true under MOBICALL_DISABLED_WIFI_KEY in
                    // the application preferences; apply() writes in the background.
                    NApplication.getApplicationSharedPreferences().edit().putBoolean("MOBICALL_DISABLED_WIFI_KEY", true).apply();
                }
        );
    }

    public void show()
    {
        alertDialog.show();
    }

}
