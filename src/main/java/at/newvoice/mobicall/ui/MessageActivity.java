/*
 * Shows a chat with one SIP party: the conversation list, an input box and a presence icon.
 * openMessageActivity or createMessageActivityIntent starts the screen with the party's URI as an
 * extra. On each resume, onResume reads that URI, loads the history from SIPService, filters the
 * ChatAdapter to this party and tells the service which URI to message. The service receives this
 * activity in onCreate, and refresh is the public hook that redraws the list. A presence
 * broadcast, heard only between onResume and onPause, flips the icon and enables or disables
 * typing and sending.
 */
package at.newvoice.mobicall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.adapter.ChatAdapter;
import at.newvoice.mobicall.records.ChatHistory;
import at.newvoice.mobicall.records.Contact;
import at.newvoice.mobicall.utils.SimpleTextWatcher;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.sip.SIPService;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

/**
 * Messaging Activity allows for message communication between SIP clients
 */
public class MessageActivity extends FullScreenActivity {

    /**
     * Intent extra key that carries the party's URI from createMessageActivityIntent to onResume.
     */
    private static final String EXTRA_REMOTE_PARTY_SIP_URI = "NV_REMOTE_PARTY_SIP_URI";
    private EditText m_editMessage;
    private Button m_buttonSend; // send button
    private ListView m_MessagesContainer;
    private ChatAdapter m_Adapter;
    private ChatHistory m_ChatHistory;
    private SIPService m_SIPclient = null;
    private String m_sRemotePartyURI = null;
    private TextView m_tTitle;
    /**
     * Cleared by sendMessage and onBackPressed; while it is set, going back also empties the
     * draft.
     */
    private boolean m_bInputReady;
    private ImageView m_ivOnline;
    /**
     * Mirrors the state the icon shows. setPresenceInformation inverts it on every call, so it
     * must be primed to the opposite of the wanted state.
     */
    private boolean m_bOnline = false;

    private final BroadcastReceiver m_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change relative to the shown state triggers an update. Because
            // setPresenceInformation flips m_bOnline, calling it when the two differ lands the
            // icon on the contact's current status, and repeated broadcasts with no change do
            // nothing.
            if (NApplication.getContactList().getContactByURI(m_sRemotePartyURI).isOnline() != m_bOnline) {
                setPresenceInformation();
                addPresenceChangedText();
            }
        }
    };


    /**
     * Opens the Messaging Activity given the provided SIP URI
     *
     * @param sRemotePartyURI Remote SIP URI
     */
    public static void openMessageActivity(String sRemotePartyURI) {
        try {
            // Wraps the bare party in name-addr form with the PBX host. For "1234" the result is
            // "\"1234\" <sip:1234@" plus the PBX IP plus ">". The title later comes from this
            // string through getDisplayNameFromUri, and the filter key through removeDisplayName.
            String sipURI = "\"" + sRemotePartyURI + "\" <sip:" + sRemotePartyURI + "@" + SIPService.getInstance().getPBXIP() + ">";
            Context context = NApplication.CONTEXT.getApplicationContext();
            context.startActivity(createMessageActivityIntent(sipURI));
        } catch (Exception e) {
            L.e("MCALL", "Error opening instant messaging activity");
            L.e(e);
        }
    }

    /**
     * Creates the Intent for Messaging
     *
     * @param sRemotePartyURI Remote SIP URI
     */
    public static Intent createMessageActivityIntent(String sRemotePartyURI) {
        Context context = NApplication.CONTEXT.getApplicationContext();
        Intent chatScreen = new Intent(context, MessageActivity.class);
        // The application context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP reuses a running instance in the task and closes the
        // activities above it.
        chatScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chatScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chatScreen.putExtra(EXTRA_REMOTE_PARTY_SIP_URI, sRemotePartyURI);
        return chatScreen;
    }

    /*
        Messaging Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messaging);

        MaterialMenuView menu = findViewById(R.id.messaging_menu);
        menu.setIconState(MaterialMenuDrawable.IconState.X);

        m_buttonSend = findViewById(R.id.im_send_button);
        m_editMessage = findViewById(R.id.im_message_edit);
        m_tTitle = findViewById(R.id.title_header);
        m_ivOnline = findViewById(R.id.im_activity_icon_online);

        m_MessagesContainer = findViewById(R.id.messagesContainer);

        menu.setOnClickListener(v -> onBackPressed() );

        m_buttonSend.setOnClickListener(v -> sendMessage());

        m_editMessage.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Reports the typing state on every edit. Clearing the field after a send yields
                // empty text, so it also reports that typing stopped.
                m_SIPclient.isTyping(!s.toString().isEmpty());
            }

        });

        if (m_SIPclient == null) {
            m_SIPclient = SIPService.getInstance();
        }

        // Registers this screen with the service so the service can reach refresh.
        m_SIPclient.setMessageActivity(this);


        m_editMessage.requestFocus();

        m_SIPclient.cancelAllMessaging();

        m_tTitle.setVisibility(View.VISIBLE);
        m_ivOnline.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Read on every resume so the screen follows the current intent; without the extra,
            // the previous URI stays.
            m_sRemotePartyURI = extras.getString(EXTRA_REMOTE_PARTY_SIP_URI);
        }

        m_ChatHistory = m_SIPclient.getMessageHistory(m_sRemotePartyURI);
        m_Adapter = new ChatAdapter(this, m_ChatHistory);
        // The history is filtered by the URI without its display-name part, so only this party's
        // entries are shown.
        m_Adapter.getFilter().filter(m_SIPclient.removeDisplayName(m_sRemotePartyURI));
        m_MessagesContainer.setAdapter(m_Adapter);
        m_tTitle.setText(SIPService.getDisplayNameFromUri(m_sRemotePartyURI));
        // set message receive URI
        m_SIPclient.setURIToMessage(m_sRemotePartyURI);

        // Paired with unregisterReceiver in onPause. Presence changes that happen while paused are
        // missed, but the recomputation below catches up.
        registerReceiver(m_Receiver, new IntentFilter("NV_PRESENCE_STATUS_CHANGE"));
        // Sets m_bOnline opposite to the contact's status so that the flip shows the contact's state.
        // A party that is not in the contact list is shown online.
        Contact contact = NApplication.getContactList().getContactByURI(m_sRemotePartyURI);
        m_bOnline = contact != null && !contact.isOnline();
        setPresenceInformation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(m_Receiver);
   }

    @Override
    public void onBackPressed() {
        if (m_bInputReady) {
            m_bInputReady = false;
            m_editMessage.setText("");
        }

        finish();
    }

    /**
     * Allows for messages to be added to the discussion content
     */
    public void refresh() {
        // Adapter changes must be announced on the UI thread, so callers on other threads can use
        // this method.
        runOnUiThread(() -> m_Adapter.notifyDataSetChanged());
    }

    /**
     * Sends a message
     */
    private void sendMessage() {
        // An empty draft sends nothing and leaves the input state unchanged.
        if (m_editMessage.getText().toString().equals(""))
            return;

        m_SIPclient.sendMessage(m_editMessage.getText().toString());
        m_editMessage.setText("");
        m_editMessage.requestFocus();
        m_bInputReady = false;
    }

    /**
     * Toggles the presence state and updates icon and input controls accordingly
     */
    private void setPresenceInformation() {
        // The assignment inverts m_bOnline before the icon is chosen, so every call flips the
        // state. Send and edit follow it, so nothing can be typed or sent while offline.
        m_ivOnline.setImageResource((m_bOnline = !m_bOnline) ? R.drawable.user_online : R.drawable.user_offline);
        m_buttonSend.setEnabled(m_bOnline);
        m_editMessage.setEnabled(m_bOnline);
    }

    private void addPresenceChangedText() {
    }
}
