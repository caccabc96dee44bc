/*
 * Shows one contact's name, SIP and GSM numbers and presence, and keeps the presence part current
 * while the dialog is open. The constructor registers a broadcast receiver for the
 * "NV_PRESENCE_STATUS_CHANGE" action. When the contact's online flag differs from the one last
 * drawn, the receiver redraws the status text, the icon and the SIP buttons. dismiss and hide both
 * unregister the receiver through a guard flag, so calling either or both unregisters it at most
 * once. Callers attach click handlers for SIP call, SIP message and GSM call through the setter
 * methods.
 */
package at.newvoice.mobicall.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.Contact;

public class ContactViewDialog extends ADialog {


    /**
     * Re-reads the contact on every presence broadcast, but only redraws when its online state
     * differs from m_bOnline, the value cached by the last setPresenceInformation call.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            if (m_Contact.isOnline() != m_bOnline) {
                setPresenceInformation();
            }
        }
    };

    private final Contact m_Contact;
    private final TextView m_tvStatus;
    private final ImageView m_ivCallSIPButton;
    private final ImageView m_ivIMSIPButton;
    private final TextView m_tvGSMNumber;

    /**
     * Online state as last drawn; the receiver compares it against the contact's live state.
     */
    private boolean m_bOnline;
    /**
     * True from registerReceiver in the constructor until the first unregisterOnce. It stops a
     * second unregisterReceiver call, which Context rejects with an IllegalArgumentException.
     * Nothing in this class registers the receiver again.
     */
    private boolean m_bRegistered;

    public ContactViewDialog(Context context, Contact contact) {
        super(context);

        resetLayoutView();
        includeLayout(R.layout.dialog_include_contact_view);

        m_tvStatus = findViewById(R.id.dialog_viewer_contact_status);
        setTitle(contact.getName());
        ((TextView) findViewById(R.id.dialog_viewer_contact_sipnum)).setText("SIP:  " + contact.getSIPNumber());

        m_ivCallSIPButton = findViewById(R.id.dialog_callsip);
        m_ivCallSIPButton.setImageResource(R.drawable.phone_green_small);

        m_ivIMSIPButton = findViewById(R.id.dialog_imsip);
        m_ivIMSIPButton.setImageResource(R.drawable.remark_small);

        m_tvGSMNumber = findViewById(R.id.dialog_viewer_contact_gsmnum);
        m_tvGSMNumber.setText("GSM:  " + contact.getGSMNumber());
        m_tvGSMNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.call_small, 0);

        m_context.registerReceiver(m_Receiver, new IntentFilter("NV_PRESENCE_STATUS_CHANGE"));
        m_bRegistered = true;
        m_Contact = contact;
        setPresenceInformation();

    }

    /**
     * Caches the online state and takes the icon from the contact. When offline, the SIP call and
     * message buttons are set to GONE so they take no space, and only the GSM number stays
     * tappable.
     */
    private void setPresenceInformation() {
        m_bOnline = m_Contact.isOnline();
        setIcon(m_Contact.getDrawable());
        if (m_bOnline) {
            m_tvStatus.setText("ONLINE");
            m_ivCallSIPButton.setVisibility(View.VISIBLE);
            m_ivIMSIPButton.setVisibility(View.VISIBLE);
        } else {
            m_tvStatus.setText("OFFLINE");
            m_ivCallSIPButton.setVisibility(View.GONE);
            m_ivIMSIPButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        unregisterOnce();
        super.dismiss();
    }

    @Override
    public void hide() {
        unregisterOnce();
        super.hide();
    }

    private void unregisterOnce() {
        if (m_bRegistered) {
            m_context.unregisterReceiver(m_Receiver);
            m_bRegistered = false;
        }
    }

    public void setSIPCallListener(View.OnClickListener l) {
        m_ivCallSIPButton.setOnClickListener(l);
    }
    public void setSIPIMListener(View.OnClickListener l) {
        m_ivIMSIPButton.setOnClickListener(l);
    }
    public void setGSMCallListener(View.OnClickListener l) { m_tvGSMNumber.setOnClickListener(l);}

    public String getSIPNumber() {
        return m_Contact.getSIPNumber();
    }

    public String getGSMNumber() {
        return m_Contact.getGSMNumber();
    }
}
