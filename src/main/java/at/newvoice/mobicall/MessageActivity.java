/*
 * Chat screen for one remote party. It registers itself with the SIPService singleton, sends typed
 * text through it and reports typing state as the input changes. Each onResume reads the party URI
 * from the intent, loads that party's history into a filtered ChatAdapter and registers for
 * "NV_PRESENCE_STATUS_CHANGE" broadcasts; onPause unregisters. The party's online state decides
 * whether sending and typing are enabled. The service calls refresh when the list changes.
 */
package at.newvoice.mobicall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.newvoice.mobicall.adapter.ChatAdapter;
import at.newvoice.mobicall.records.ChatHistory;
import at.newvoice.mobicall.records.Contact;

import ch.newvoice.mobicall.sip.SIPService;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

public class MessageActivity extends FullScreenActivity {
    private ListView m_MessagesContainer;
    private Button m_buttonSend;
    private EditText m_editMessage;
    private MaterialMenuView m_buttonBack;

    private ChatHistory m_ChatHistory;
    private ChatAdapter m_Adapter;
    private boolean m_bInputReady;
    private SIPService m_SIPclient=null;
    private TextView m_tTitle;
    private ImageView m_ivOnline;
    private String m_sRemotePartyURI=null;

    private boolean m_bOnline=false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messaging);

        //回上一頁
        m_buttonBack = (MaterialMenuView)findViewById(R.id.btn_head_back);
        m_buttonBack.setIconState(MaterialMenuDrawable.IconState.X);

        m_buttonSend = (Button) findViewById(R.id.im_send_button);
        m_editMessage = (EditText) findViewById(R.id.im_message_edit);

        m_tTitle=(TextView)findViewById(R.id.footer_title);
        m_ivOnline=(ImageView)findViewById(R.id.im_activity_icon_online);

        m_MessagesContainer = (ListView) findViewById(R.id.messagesContainer);

        m_buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MessageActivity.this.onBackPressed();
            }
        });
        m_buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendMessage();
            }
        });

        m_editMessage.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs after every edit, including the setText("") in sendMessage and
                // onBackPressed, so clearing the field also reports that typing has stopped.
                if (s.toString().isEmpty())
                    m_SIPclient.isTyping(false);
                 else
                    m_SIPclient.isTyping(true);
            }
        });

        // The field starts as null, so the singleton is always fetched on first creation; the text
        // watcher above depends on it being set before any edit.
        if(m_SIPclient==null) m_SIPclient = SIPService.getInstance();

        m_SIPclient.setMessageActivity(this); //register this activity with the SIP client
        m_editMessage.requestFocus();
        m_SIPclient.cancelAllMessaging();

        m_tTitle.setVisibility(View.VISIBLE);
        m_ivOnline.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Compares the contact's current state with the cached m_bOnline, so only a real
            // change updates the screen. setPresenceInformation stores the new state, so repeated
            // broadcasts with the same state do nothing.
            if(NApplication.getContactList().getContactByURI(m_sRemotePartyURI).isOnline()!=m_bOnline)
            {
                setPresenceInformation();
                addPresenceChangedText();
            }
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();

        Bundle extras=getIntent().getExtras();

        // Without extras the URI keeps its earlier value, which is null on first resume.
        if (extras!=null)
            m_sRemotePartyURI=extras.getString("NV_REMOTE_PARTY_SIP_URI");

        //Filter all messages matching the selected contact URI
        m_ChatHistory = m_SIPclient.getMessageHistory(m_sRemotePartyURI);

        m_Adapter = new ChatAdapter(MessageActivity.this, m_ChatHistory);
        // Filter.filter runs asynchronously, so the list may first show unfiltered history before
        // the filtered result is published.
        m_Adapter.getFilter().filter(m_SIPclient.removeDisplayName(m_sRemotePartyURI)); //filter only for logged in user and remote party!
        m_MessagesContainer.setAdapter(m_Adapter);


        m_tTitle.setText(SIPService.getDisplayNameFromUri(m_sRemotePartyURI));

        // sendMessage below passes only the text to the client, so the target party is given here
        // before any send.
        m_SIPclient.setURIToMessage(m_sRemotePartyURI);

        registerReceiver(m_Receiver, new IntentFilter("NV_PRESENCE_STATUS_CHANGE"));

        setPresenceInformation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two must stay balanced.
        unregisterReceiver(m_Receiver);
    }


    @Override
    public void onBackPressed()
    {
        if (m_bInputReady) {
            m_bInputReady = false;
            m_editMessage.setText("");
        }
        finish();
    }

    //Called by A SIP instance, whenever a change happens to the list
    public void refresh() {
        runOnUiThread(new Runnable() {
            public void run() {
                m_Adapter.notifyDataSetChanged();
            }
        });
    }

    private void sendMessage() {
        // Only an exactly empty string is ignored; whitespace-only text is still sent.
        if (m_editMessage.getText().toString().equals(""))
            return;
        m_SIPclient.sendMessage(m_editMessage.getText().toString());
        m_editMessage.setText("");
        m_editMessage.requestFocus();
        m_bInputReady = false;
    }

    private void setPresenceInformation()
    {
        Contact contact=NApplication.getContactList().getContactByURI(m_sRemotePartyURI);
        // Looks the contact up again by URI on each call, so the result reflects the contact
        // list's current state.
        m_bOnline=contact==null || contact.isOnline(); //current contact status; a party not in the contact list stays reachable

        m_ivOnline.setImageResource(m_bOnline ? R.drawable.user_online : R.drawable.user_offline);

        // Disabling both the button and the field blocks sending to an offline contact; they are
        // enabled again when a presence change marks the party online.
        m_buttonSend.setEnabled(m_bOnline);
        m_editMessage.setEnabled(m_bOnline);
    }

    private void addPresenceChangedText()
    {
    }


}
