/*
 * Drives the contacts menu and the dialogs reached from it: adding a contact, viewing one, and
 * confirming its deletion. Every sub-dialog returns to showContactList() when it finishes, so the
 * user moves in a loop between the list and the detail dialogs. Contacts are read from and written
 * to the application-wide contact list. The current list dialog is kept in a field so presence
 * updates can refresh it while it is visible.
 */
package ch.newvoice.mobicall.handler;

import android.content.Context;
import android.content.DialogInterface;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.ContactDialog;
import at.newvoice.mobicall.dialogs.ContactViewDialog;
import at.newvoice.mobicall.records.Contact;
import at.newvoice.mobicall.ui.MessageActivity;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.Utils;

public class ContactsDialogHandler extends DialogHandler {
    /**
     * Taken from the SIP service singleton when the handler is created; it is used only to load
     * chat history.
     */
    private final SIPService m_SIPclient = SIPService.getInstance();
    /**
     * Non-null only while a list dialog built by showContactList() has not yet been tapped;
     * updatePresence() relies on this.
     */
    private ADialog m_menuContacts;
    private boolean m_bSIPenabled;

    public ContactsDialogHandler(Context parent, DialogInterface.OnCancelListener backPress, boolean sipEnabled, NavigationInterface listener) {
        super(parent, backPress, listener);
        m_bSIPenabled = sipEnabled;
    }

    @Override
    public void showContactList() {
        // A new list dialog is built on every call, using the back-press listener given to the
        // constructor.
        m_menuContacts = new ADialog(m_context, true, m_BackPress);
        m_menuContacts.setType(ADialog.Type.list);
        m_menuContacts.setTitle(getString(R.string.menu_contact_list));
        m_menuContacts.setMessage("");
        m_menuContacts.setIcon(at.newvoice.mobicall.R.drawable.user_group);
        m_menuContacts.setAdapter(new DialogListAdapter(m_context, NApplication.getContactList().getNameArrayMenu(), Utils.getInts(NApplication.getContactList().getDrawablesArrayMenu())));
        // Row 0 is the "add" entry, so contact rows are shifted by one. For example, tapping row 3
        // opens the contact with ID 2.
        m_menuContacts.setOnItemClickListener((parent, view, position, id) -> {
            clearMenuStack();
            if (position == 0) {
                addNewContact();
            } else {
                displayContact(position - 1);
            }
            // The field is nulled after dismissing so that updatePresence() stops replacing the
            // adapter of a closed dialog.
            m_menuContacts.hide();
            m_menuContacts.dismiss();
            m_menuContacts = null;
        });
        m_menuContacts.show();

        // Chat history is loaded on a separate thread after the list is shown, and only when SIP
        // was enabled at construction.
        new Thread() {
            @Override
            public void run() {
                if (m_bSIPenabled)
                    m_SIPclient.loadChatHistory();
            }
        }.start();
    }

    private void addNewContact() {
        final ContactDialog dialog = new ContactDialog(m_context);
        dialog.setTitle(R.string.contact_add);
        dialog.setIcon(at.newvoice.mobicall.R.drawable.user_online);
        // An invalid form leaves the dialog open. A valid one stores the contact and then reopens
        // the list, which shows the new entry.
        dialog.setButton(getString(R.string.dialog_add_new_server_save), view -> {
            if (dialog.isValid()) {
                NApplication.getContactList().addContact(new Contact(dialog.getName(), dialog.getSIPNumber(), dialog.getGSMNumber()));
                dialog.dismiss();
                showContactList();
            }
        });
        dialog.setButton2(getString(R.string.dialog_remark_alert_btn_cancel), view -> {
            dialog.dismiss();
            showContactList();
        });
        dialog.show();
    }

    /**
     * The position is the contact ID, already shifted by one from the list row.
     */
    private void displayContact(final int position) {
        final ContactViewDialog dialog = new ContactViewDialog(m_context, NApplication.getContactList().getContactByID(position));
        // This button leads to the delete confirmation dialog instead of deleting directly.
        dialog.setButton(getString(R.string.dialog_deleteMessage_ok), view -> {
            dialog.dismiss();
            showDeleteContactDialog(position);
        });
        dialog.setButton2(getString(R.string.dialog_remark_alert_btn_cancel), view -> {
            dialog.dismiss();
            showContactList();
        });
        // The boolean passed to onLaunchCall tells a SIP call (true) apart from a GSM call
        // (false).
        dialog.setSIPCallListener(view -> m_RecordsActivityInterface.onLaunchCall(dialog.getSIPNumber(), true));
        // The SIP message action closes this dialog before opening the message screen, while the
        // call actions leave it open.
        dialog.setSIPIMListener(view -> {
            dialog.dismiss();
            MessageActivity.openMessageActivity(dialog.getSIPNumber());
        });
        dialog.setGSMCallListener(view -> m_RecordsActivityInterface.onLaunchCall(dialog.getGSMNumber(), false));
        dialog.show();
    }

    private void showDeleteContactDialog(final int position) {
        final ADialog dialog = new ADialog(m_context);
        dialog.setTitle(getString(R.string.contact_clear_dialog_title));
        dialog.setMessage(getString(R.string.contact_clear_dialog_message));
        dialog.setType(ADialog.Type.question);
        dialog.setIcon(at.newvoice.mobicall.R.drawable.trash);
        dialog.setButton(getString(R.string.dialog_deleteMessage_ok), view -> {
            // After removal the list is reopened. Declining returns to the same contact's view
            // instead.
            NApplication.getContactList().removeContactByID(position);
            dialog.dismiss();
            showContactList();
        });
        dialog.setButton2(getString(R.string.dialog_deleteMessage_no), view -> {
            dialog.dismiss();
            displayContact(position);
        });
        dialog.show();
    }

    /**
     * Rebuilds the list adapter from current contact data, but only while the list dialog exists
     * and is showing.
     */
    public void updatePresence() {
        if (m_menuContacts != null && m_menuContacts.isShowing()) {
            m_menuContacts.setAdapter(new DialogListAdapter(m_context, NApplication.getContactList().getNameArrayMenu(), Utils.getInts(NApplication.getContactList().getDrawablesArrayMenu())));
        }
    }
}
