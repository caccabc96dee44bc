/*
 * Asks for a password, with the settings title and an icon that reflects the user's current
 * presence. The status is read in legacy form, or taken from the mapped new-status value when the
 * new status system is active. Statuses other than available, away and not available leave the
 * icon unset.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.widget.EditText;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.data.presence.LegacyPresenceStatus;
import at.newvoice.mobicall.data.presence.PresenceOwner;

public class PasswordDialog extends ADialog {
    private final EditText m_passwordText;

    public PasswordDialog(final Context context) {
        super(context);

        resetLayoutView();
        includeLayout(R.layout.dialog_include_password);

        m_passwordText = findViewById(R.id.dialog_password_value);

        PresenceOwner owner = NApplication.CONTEXT.getPresenceOwner();
        LegacyPresenceStatus presenceStatus = owner.getCurrentLegacyStatus();
        if (owner.isNewStatusSystemActive()) {
            presenceStatus = owner.getCurrentStatusMappedToLegacy();
        }
        switch (presenceStatus) {
            case NVAvailable:
                setIcon(R.drawable.settings_small_connected);
                break;

            case NVAway:
                setIcon(R.drawable.settings_small_away);
                break;

            case NVNotAvailable:
                setIcon(R.drawable.settings_small_not_available);
                break;

            default:
                break;
        }
        setTitle(context.getString(R.string.records_menu_settings));

        showKeyBoard();
    }

    /**
     * The delayed post runs requestFocus on the view's UI thread 150 ms after onStart returns,
     * rather than during it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //request the focus with a short delay after the dialog has started
        m_passwordText.postDelayed(m_passwordText::requestFocus, 150);
    }

    public String getPassword() {
        return m_passwordText.getText().toString();
    }
}
