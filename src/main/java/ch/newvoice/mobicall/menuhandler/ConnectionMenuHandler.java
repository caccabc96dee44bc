/*
 * Shows a list dialog of legacy presence statuses and applies the chosen one to the application's
 * presence owner. showMenuStatus builds a new dialog on every call. It fills the dialog with
 * labels resolved from the PresenceOwner string-resource table, paired with that class's icon
 * table. When the user taps a row, the handler sets the matching status, closes the dialog and
 * passes a cancel to the caller's listener.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.Context;
import android.content.DialogInterface;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.data.presence.LegacyPresenceStatus;
import at.newvoice.mobicall.data.presence.PresenceOwner;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.NavigationInterface;

public class ConnectionMenuHandler extends MenuHandler {

    private ADialog m_menuStatus;

    public ConnectionMenuHandler(Context context, DialogInterface.OnCancelListener backPress, NavigationInterface navigation) {
        super(context, backPress, navigation);
    }

    /**
     * Pop up with different connection stati
     * @param onCancelListener for DialogInterface.onCancelListener()
     */
    public void showMenuStatus(final DialogInterface.OnCancelListener onCancelListener) {
        m_menuStatus = new ADialog(mContext, true, onCancelListener);
        m_menuStatus.setType(ADialog.Type.list);
        m_menuStatus.setTitle(getString(R.string.status_status));
        m_menuStatus.setMessage("");
        m_menuStatus.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);


        // Sized from the string table. A tap at position i sets LegacyPresenceStatus.values()[i],
        // so row 2 selects the third enum constant: the label table, the icon table and the enum
        // order have to line up entry by entry.
        String stringStatus[] = new String[PresenceOwner.LEGACY_STATUS_STRINGS.length];

        for(int i = 0; i < stringStatus.length; i++)
            stringStatus[i] = NApplication.CONTEXT.getString(PresenceOwner.LEGACY_STATUS_STRINGS[i]);
        DialogListAdapter dla_status = new DialogListAdapter(mContext, stringStatus, PresenceOwner.LEGACY_STATUS_ICONS);
        m_menuStatus.setAdapter(dla_status);
        // Final local copy for the lambda, so a tap closes this dialog even if a later call has
        // already replaced m_menuStatus with a new one.
        final ADialog dialog = m_menuStatus;
        m_menuStatus.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            NApplication.CONTEXT.getPresenceOwner().setLegacyStatus(LegacyPresenceStatus.values()[position]);
            dialog.hide();
            dialog.dismiss();

            // The listener is optional. When given, it is called with this dialog only after the
            // status has been set.
            if (onCancelListener != null)
                onCancelListener.onCancel(dialog);
        });
        m_menuStatus.show();
    }

}
