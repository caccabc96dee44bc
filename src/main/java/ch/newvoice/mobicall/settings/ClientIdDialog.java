/*
 * Shows a dialog for the client ID with optional web username and password, prefilled from the
 * application's shared preferences. Saving requires a non-empty client ID and then writes the ID
 * and credentials back, removing any credential key left empty. When both credentials are filled
 * or both are empty, it broadcasts a request to try connecting and closes the dialog. With only
 * one of them filled, the values are still stored but the dialog stays open. Flags set by device
 * management can lock the client ID and username fields.
 */
package ch.newvoice.mobicall.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

/**
 * Client Id dialog to enter client id for the Mobicall Server
 */

public class ClientIdDialog {
    /**
     * Recreated on every show; null until the first call.
     */
    private ADialog mClientIdDialog;
    private final SharedPreferences mSharedPref;
    private final Context m_context;
    private final DialogInterface.OnCancelListener mCancelListener;
    private final boolean mCancelable;

    public ClientIdDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        m_context = context;
        mCancelable = cancelable;
        mCancelListener = cancelListener;
        mSharedPref = NApplication.getApplicationSharedPreferences();
    }

    public void showServerSettingsDialog() {
        // Prevents a second dialog being stacked over one that is already visible.
        if (mClientIdDialog != null && mClientIdDialog.isShowing()) {
            L.i("Not showing client dialog again: Already showing");
            return;
        }

        final SharedPreferences.Editor editor = NApplication.getApplicationSharedPreferences().edit();
        // SHOW_CHOOSER_SETTINGS_KEY is set to true each time the dialog opens, before any input is
        // made.
        editor.putBoolean("SHOW_CHOOSER_SETTINGS_KEY", true).apply();

        mClientIdDialog = new ADialog(m_context, mCancelable, mCancelListener);
        mClientIdDialog.setType(ADialog.Type.clientId);

        mClientIdDialog.setTitle(R.string.dialog_server_settings);
        mClientIdDialog.setMessage("");
        mClientIdDialog.setIcon(at.newvoice.mobicall.R.drawable.settings);

        mClientIdDialog.setButton(R.string.dialog_add_new_server_save, v -> {
            String clientId = mClientIdDialog.getClientIdText();

            // Client id should not be null or empty to save
            if (TextUtils.isEmpty(clientId)) {
                return; // Do nothing, keep dialog open
            }
            else {
                SharedPreferences.Editor editor1 = mSharedPref.edit();

                // if username or password is empty, remove the preference.
                boolean islnUserNameEmpty = true;
                boolean isLnPasswordEmpty = true;

                // Null and an empty string are treated alike for both credentials: the key is
                // removed rather than stored empty.
                String webUsername = mClientIdDialog.getWebUsernameText();
                String webPassword = mClientIdDialog.getWebPasswordText();

                if (webUsername != null && !webUsername.isEmpty()) {
                    islnUserNameEmpty = false;
                    editor1.putString("webUsername", webUsername);
                }
                else {
                    editor1.remove("webUsername");
                }

                if (webPassword != null && !webPassword.isEmpty()) {
                    isLnPasswordEmpty = false;
                    editor1.putString("webPassword", webPassword);
                }
                else {
                    editor1.remove("webPassword");
                }

                // Retry connecting when username and password are both cleared.
                if (islnUserNameEmpty && isLnPasswordEmpty) {
                    // Retry connecting from this point
                    Utils.broadCastAction("INTENT_ACTION_TRY_TO_CONNECT");
                    dismissServerSettingsDialog();
                }
                // Both password and Username is entered by user then login again
                else if (!islnUserNameEmpty && !isLnPasswordEmpty) {
                    // Retry connecting from this point
                    Utils.broadCastAction("INTENT_ACTION_TRY_TO_CONNECT");
                    dismissServerSettingsDialog();
                }

                // The client ID is saved in every non-empty case, including the one where only one
                // credential was given and the dialog stays open.
                editor1.putString("ebClientID", clientId);
                editor1.apply();
            }
        });

        mClientIdDialog.show();
        // The stored values are filled in right after show().
        setValuesFromSharedPref();
    }

    private void dismissServerSettingsDialog() {
        if (mClientIdDialog != null && isClientIdDialogShowing()) {
            mClientIdDialog.dismiss();
        }
    }

    public boolean isClientIdDialogShowing() {
        if (mClientIdDialog != null) {
            return mClientIdDialog.isShowing();
        }
        return false;
    }

    /**
     * Fills a field only when a non-empty value is stored. The device-management flags default to
     * false, which leaves both fields editable.
     */
    private void setValuesFromSharedPref() {
        if (mSharedPref != null) {
            if (mClientIdDialog != null) {
                String clientId = mSharedPref.getString("ebClientID", "");
                if (clientId != null && !clientId.isEmpty()) {
                    mClientIdDialog.setClientIdText(clientId);
                }

                String webUsername = mSharedPref.getString("webUsername", "");
                if (webUsername != null && !webUsername.isEmpty()) {
                    mClientIdDialog.setWebUsernameText(webUsername);
                }

                String webPassword = mSharedPref.getString("webPassword", "");
                if (webPassword != null && !webPassword.isEmpty()) {
                    mClientIdDialog.setWebPasswordText(webPassword);
                }

                // if clientid and username is set by Mdm then set disabled to the editText
                boolean isClientIdSetByMDM = mSharedPref.getBoolean("isClientIdSetByMDM", false);
                mClientIdDialog.setClientIdEditTextDisabled(isClientIdSetByMDM);

                boolean isUsernameSetByMDM = mSharedPref.getBoolean("isUsernameSetByMDM", false);
                mClientIdDialog.setWebUsernameEditTextDisabled(isUsernameSetByMDM);

                // Setting the username and password option is true.
                mClientIdDialog.showLnWebCredentials(true);
            }
        }
    }
}
