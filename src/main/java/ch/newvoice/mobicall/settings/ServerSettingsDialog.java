/*
 * Shows a dialog for the server IP address, port and TLS choice, prefilled from shared
 * preferences. Saving needs both IP and port to be non-empty. It then stores them, closes this
 * dialog and opens the client ID dialog as the next step. That client ID dialog is created once in
 * the constructor and reused on every save.
 */
package ch.newvoice.mobicall.settings;

import android.content.Context;
import android.content.SharedPreferences;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

/**
 * Dialog to enter server settings: ip/port/TLS
 */

public class ServerSettingsDialog {

    private ADialog mServerSettingsDialog;
    private final SharedPreferences mSharedPref;
    private final Context m_context;
    /**
     * Created once here and shown after each successful save.
     */
    private final ClientIdDialog mClientDialog;

    public ServerSettingsDialog(Context context) {
        m_context = context;
        mClientDialog = Utils.getClientIdDialog(context, true, null);
        mSharedPref = NApplication.getApplicationSharedPreferences();
    }

    public void showServerSettingsDialog() {
        // Builds a new dialog on every call, with no check for one that is already showing.
        mServerSettingsDialog = new ADialog(m_context);
        mServerSettingsDialog.setType(ADialog.Type.serverSettings);

        mServerSettingsDialog.setTitle(R.string.dialog_server_settings);
        mServerSettingsDialog.setMessage("");
        mServerSettingsDialog.setIcon(at.newvoice.mobicall.R.drawable.settings);
        mServerSettingsDialog.setServerPortHintText("Default: 8011");   // default mobicall server port

        mServerSettingsDialog.setButton(R.string.dialog_add_new_server_save, v -> {
            String serverIp = mServerSettingsDialog.getServerIpAddressText();
            String serverPort = mServerSettingsDialog.getServerPortText();
            boolean useTls = mServerSettingsDialog.isUseTlsChecked();

            // Server Ip & port should not be null or empty to save
            if (serverIp != null && !serverIp.isEmpty() && serverPort != null && !serverPort.isEmpty()) {
                // Only reached when both values are non-empty; otherwise the click does nothing
                // and the dialog stays open. The port is stored as text without a range check.
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("ebServerIP", serverIp);
                editor.putString("ebServerPort", serverPort);
                editor.putBoolean("cbSocketTLS", useTls);
                editor.apply();

                L.h("Stored server settings: " + serverIp + ":" + serverPort + " use TLS: " + useTls);

                // Show the dialog where the user can enter the client ID
                mServerSettingsDialog.dismiss();
                // The client ID dialog is opened only after this dialog is dismissed and the
                // settings are applied.
                mClientDialog.showServerSettingsDialog();
            }
        });

        mServerSettingsDialog.setOnDismissListener(dialog -> {
        });

        mServerSettingsDialog.show();
        // The stored values are filled in right after show().
        setIpAddressAndPortFromSharedPref();
    }

    private void setIpAddressAndPortFromSharedPref() {
        if (mSharedPref == null) {
            L.w("Not presetting ip and port: No shared preferences found!");
            return;
        }
        String serverIp = mSharedPref.getString("ebServerIP", "");
        if (!serverIp.isEmpty()) {
            mServerSettingsDialog.setServerIpAddressText(serverIp);
        }

        // Defaults to "8011", so the port field is filled on first use, while the IP field stays
        // empty until an address has been stored.
        String serverPort = mSharedPref.getString("ebServerPort", "8011");   // mobicall server default port
        if (!serverPort.isEmpty()) {
            mServerSettingsDialog.setServerPortText(serverPort);
        }
        // TLS stays unchecked unless a true value is stored.
        mServerSettingsDialog.setUseTlsChecked(mSharedPref.getBoolean("cbSocketTLS", false));
    }

}
