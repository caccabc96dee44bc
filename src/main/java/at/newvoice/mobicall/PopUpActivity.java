/*
 * Shows one incoming alarm, task or message as a dimmed popup over the lock screen, and lets the
 * user accept it (optionally by typing a confirmation ID) or reject it. init() loads the record
 * named by the intent's notification ID, fills the views and wires the buttons. Each answer is
 * stored as an MSGResponse on the record, saved through NApplication, and queued for MobiService
 * to send. When the multiple-alarm list is enabled, a sorted list of all active unread alarms is
 * shown and picking a row swaps the displayed record. A broadcast receiver refreshes that list
 * when a new unread alarm arrives and closes the popup when the screen turns off. MobiService is
 * bound in onResume and unbound in onPause, so its reference can be null at any time and every use
 * checks for that.
 */
package at.newvoice.mobicall;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.adapter.MultiAlarmAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;

import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class PopUpActivity extends OrientedActivity
{
    /**
     * Active unread alarms behind the list; it is sorted in place by sortUnreadAlarmsList, so an
     * index here matches the row position given to the adapter.
     */
    private Vector<MSGRecord> unreadRecords;
    private MultiAlarmAdapter mMultiAlarmAdapter;
    private ListView mMultipleAlarmsLv;
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    private NApplication        m_application;
    /**
     * Created in onStart from the record's valid-until time and stopped by either button handler.
     */
    private ClosingThread       m_closeThread;
    private NotificationManager m_notificationManager;
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    LinearLayout                m_mainContainer;
    private TextView            m_msg;
    private TextView            m_date;
    private TextView            m_title;
    private TextView            m_activityTitle;
    private TextView            m_msgTimeValid;
    private ImageView           m_msgIcon;
    private Button              m_btnOK;
    private Button              m_btnNO;
    private EditText            m_userID;
    private TextView            m_tvServerName;
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    private int            notificationID;
    private MSGRecord      m_msgRecord;
    /**
     * Set by mConnection once the bind completes and cleared on disconnect, so it stays null
     * between onResume and the callback.
     */
    private MobiService    m_mobiService;
    /**
     * True after bindService has been requested, so doUnbindService only unbinds what was bound.
     */
    private boolean        m_IsBound;
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    public  static final String EXTRA_MSGRESPONSE_NUMBER = "MSGRESPONSENUMBER";
    /**
     * Static flag raised in onCreate and lowered in onDestroy, readable from outside without an
     * instance.
     */
    public static boolean 	isPopUpActivityShowing = false;
    
    /**
     * Read once when the instance is built, defaulting to true; it decides whether the list is set
     * up and how a new-alarm broadcast is handled.
     */
    boolean isShowingList = NApplication.getApplicationSharedPreferences().getBoolean(
			"cbShowMultipleAlarmList",
			true);
	
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Raised before anything can finish the activity; onDestroy lowers it again.
        isPopUpActivityShowing = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title));
		
		// One receiver handles both the new-unread-alarm action and screen-off; it is unregistered
		// in onDestroy.
		IntentFilter filter = new IntentFilter("at.newvoice.mobicall.newunreadedalarm");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		
		registerReceiver(receiver, filter);
		
        setContentView(R.layout.message_dialog);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window types are only set below Android O here; from O on the default type is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        m_application = (NApplication) getApplication();
        m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        m_tvServerName = (TextView) findViewById(R.id.popup_new_message_servername);

        // init needs m_application, m_notificationManager and m_tvServerName, which is why they
        // are assigned first.
        init();
        boolean locheckboxState = NApplication.getApplicationSharedPreferences().getBoolean("`", false);
        if (locheckboxState)
        {
            // setPopUpScreenSize does nothing until init has found m_mainContainer, so it must run
            // after init.
            setPopUpScreenSize();
        }
	    setPopUpScreenSize();
    }

    //--------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
	    // Clearing the shared vector and dropping the adapter only matters when the list was set
	    // up in init.
	    if(isShowingList) {
		    mMultiAlarmAdapter = null;
		    if(unreadRecords != null) unreadRecords.clear();
	    }
        
        isPopUpActivityShowing = false;
        // The catch covers a receiver that is no longer registered, for which unregisterReceiver
        // throws IllegalArgumentException.
        try
        {
            unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e)
        {
            //Ignore. This happens if the receiver is not registered.
        }
        if (m_mobiService != null)
        {
            // Ringing and vibration are stopped on the way out whenever the service is still
            // bound.
            m_mobiService.stopRingandVibration();
        }
    }

	//--------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        finish();
    }

    //--------------------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        // Reads m_msgRecord, which init set during onCreate, to start the one-second polling
        // thread.
        m_closeThread = new ClosingThread(m_msgRecord.getTimeValid());
        m_closeThread.start();
        super.onStart();
    }

    //--------------------------------------------------------------------------------------------------------
    private void init()
    {
    	
        // Files are loaded before the lookup below so the record for the notification ID can be
        // found.
        m_application.loadFiles(false);
        Intent intent = getIntent();

        // The extra holds the notification ID, with -1 as the sentinel for a missing value.
        if (intent.hasExtra("MSGRESPONSE"))
        {
            notificationID = intent.getIntExtra("MSGRESPONSE", -1);

            if (notificationID == -1)
            {
                Log.e("MCALL", "notificationID = -1, finish PopupActivity.");
                finish();
                return;
            }

            m_msgRecord = m_application.getRecordByNotificationID(notificationID);

            if (m_msgRecord == null)
            {
                Log.e("MCALL", "Record was null in PopupActivity. Finish activity now.");
                finish();
                return;
            }
            
    		// A record that already reached three failed ID entries shows the access-denied
    		// dialog, whose button closes the popup.
    		if(m_msgRecord.getConfFailedAuth() >= 3)
    		{
    			showAccessDenied();
    		}
            
            if(isShowingList) {
        		//Setup Message List
        		unreadRecords = m_application.getAllActiveUnreadAlarms();
        		
        		// An empty vector stands in for null so the adapter and loops below always get a
        		// list.
        		if(unreadRecords == null)
	    	    	unreadRecords = new Vector<MSGRecord>();
        		
        		mMultipleAlarmsLv = (ListView) findViewById(R.id.listview_multiple_alarms);
        		
        		// Sorting happens in place on unreadRecords, so the positions used below address
        		// the same records the adapter shows.
        		mMultiAlarmAdapter = new MultiAlarmAdapter(getApplicationContext(), sortUnreadAlarmsList());
                
                mMultipleAlarmsLv.setAdapter(mMultiAlarmAdapter);

			    /* Auto click the item of the current record */
                if(unreadRecords != null && unreadRecords.size() > 1) {
                    // The list only becomes visible with two or more unread alarms; with one it
                    // keeps the layout's visibility.
                    mMultipleAlarmsLv.setVisibility(View.VISIBLE);
                    for(int i = 0 ; i<unreadRecords.size() ; i++) {
                        if (unreadRecords.get(i).getNotificationID() == notificationID) {
                            // Simulates a click on the row whose notification ID matches the
                            // popup's record, so that row is the selected one.
                            mMultipleAlarmsLv.performItemClick(mMultipleAlarmsLv.getAdapter().getView(i, null, null), i, mMultipleAlarmsLv.getAdapter().getItemId(i));
                        }
                    }
                }

                mMultipleAlarmsLv.setOnItemClickListener(new ListView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
				    /* Load the selected record based on the Notification ID */
                        if(unreadRecords != null && unreadRecords.size() > 0) {
                            // Position maps straight into unreadRecords because the adapter was
                            // built from the same sorted vector.
                            notificationID = unreadRecords.get(position).getNotificationID();

                            // The record is fetched again from the application by its ID so the
                            // saved copy is the one changed.
                            m_msgRecord = m_application.getRecordByNotificationID(notificationID);
                            if (m_msgRecord == null)
                            {
                                Log.e("MCALL", "Record was null in PopupActivity auto select. Finish activity now.");
                                finish();
                                return;
                            }
                            // Redraws text, colours and icon for the new record; the buttons read
                            // m_msgRecord when clicked, so they act on it too.
                            updateAlarmUIDialog();
                        }
                    }
                });
            }
            
            m_mainContainer = (LinearLayout) findViewById(R.id.message_dialog_layout);
            m_userID = (EditText) findViewById(R.id.popup_et_id);
            m_msg = (TextView) findViewById(R.id.popup_message);
            m_date = (TextView) findViewById(R.id.popup_new_message_date);
            m_title = (TextView) findViewById(R.id.popup_title);
            m_activityTitle = (TextView) findViewById(R.id.popup_new_message);
            
            //Set the colours from themes
            if (m_msgRecord.getThemeName() != null)
            {
            		m_mainContainer.setBackgroundColor(m_msgRecord.getBackgroundColor());
            		m_title.setTextColor(m_msgRecord.getTitleTextColor());
            		m_msg.setTextColor(m_msgRecord.getMessageTextColor());
            }
            
            m_msgTimeValid = (TextView) findViewById(R.id.popup_valid_time);

            // Must follow the findViewById calls above, because it writes into m_msg, m_title,
            // m_date and m_activityTitle.
            updateAlarmUIDialog();

            m_btnOK = (Button) findViewById(R.id.popup_btn_accept);
            // A non-empty custom accept label from the record replaces the layout's default text.
            if(this.m_msgRecord.getMenuAccept() !=null && this.m_msgRecord.getMenuAccept().length() > 0)
            	m_btnOK.setText(this.m_msgRecord.getMenuAccept());
           
            m_btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Stopping the closing thread first keeps it polling no longer once the user
                    // has answered.
                    m_closeThread.stopMe();
                    if (m_mobiService != null)
                        m_mobiService.stopRingandVibration();

                    if (m_msgRecord.isRecordValid())
                    {
                        // Confirmation type 2 with an ID requires the typed ID to match the
                        // record's ID before the accept is recorded.
                        if (m_msgRecord.getConfimationType() == 2 && m_msgRecord.getConf_id() != null) //confirm with user number
                        {
                            if (!m_msgRecord.getConf_id().equals(m_userID.getText().toString()))
                            {
                                // Each mismatch counts as a failed attempt; the third one shows
                                // the access-denied dialog, earlier ones show the retry dialog.
                                m_msgRecord.incAuthFailed();
                                if(m_msgRecord.getConfFailedAuth() >= 3)
                                	showAccessDenied();
                                else
                                	showFailedAccess();
                                // Returning here keeps the popup open for another try and skips
                                // the detail screen and the popup close.
                                return;
                            }
                            MSGResponse response = new MSGResponse();
                            // Status 1 is written for every accepted branch; the delivered flag
                            // and unread reset are set here but not in the type-0 branch.
                            response.RESPONSE_STATUS = 1;
                            response.RESPONSE_TIME = System.currentTimeMillis();
                            response.DELIVERED = true;
                            m_msgRecord.setUnreaded(false);
                            m_msgRecord.addResponseMSG(response);
                            m_application.saveFiles();
                            sendResponseToServer();
                        }
                        else if (m_msgRecord.getConfimationType() == 0)
                        {
                            // Type 0 records an accept with an empty message and status type "O",
                            // and does not mark the record read here; that happens after the
                            // branches.
                            MSGResponse response = new MSGResponse();
                            response.RESPONSE_MSG = "";
                            response.RESPONSE_STATUS = 1;
                            response.RESPONSE_TIME = System.currentTimeMillis();
                            response.RESPONSE_STATUS_TYPE = "O";
                            m_msgRecord.addResponseMSG(response);
                            m_application.saveFiles();
                            sendResponseToServer();
                        }
                        else if (m_mobiService != null)
                        {
                            // Any other confirmation type is accepted only while the service is
                            // bound.
                            MSGResponse response = new MSGResponse();
                            response.RESPONSE_STATUS = 1;
                            response.RESPONSE_TIME = System.currentTimeMillis();
                            response.DELIVERED = true;
                            m_msgRecord.setUnreaded(false);
                            m_msgRecord.addResponseMSG(response);
                            m_application.saveFiles();
                            sendResponseToServer();
                        }
                        else
                        {
                            Log.e("MCALL", "ERROR m_mobiService is null in POPUP activity");
                            // Without a bound service nothing is recorded and the records screen
                            // is opened; the detail screen is still started below.
                            Intent intent = new Intent(PopUpActivity.this, RecordsActivity.class);
                            PopUpActivity.this.startActivity(intent);
                        }
                    }
                    else // record not Valid
                    {
                        // The time-up flag makes sure the not-valid response (status 4, status
                        // type "NA") is stored only once per record.
                        if (!m_msgRecord.isTimeUP())
                        {
                            MSGResponse response = new MSGResponse();
                            response.RESPONSE_STATUS = 4;
                            response.RESPONSE_TIME = System.currentTimeMillis();
                            response.DELIVERED = true;
                            m_msgRecord.setUnreaded(false);
                            m_msgRecord.addResponseMSG(response);
                            m_msgRecord.setTimeUP(true);
                            m_msgRecord.setStatus_type("NA");
                            m_application.saveFiles();
                            Toast.makeText(PopUpActivity.this, getString(R.string.popup_msg_not_valid), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Every path that reaches here opens the detail view for the record, marks it
                    // read, removes its notification and closes the popup.
                    Intent intent = new Intent(PopUpActivity.this, DetailActivity.class);
                    intent.putExtra("MSGRESPONSE", m_msgRecord.getNotificationID());
                    PopUpActivity.this.startActivity(intent);
                    m_msgRecord.setUnreaded(false);
                    m_notificationManager.cancel(m_msgRecord.getNotificationID());
                    Log.d("POPUP", "Closing popup because user has accepted the task");
                    PopUpActivity.this.finish();
                }
            });

            m_btnNO = (Button) findViewById(R.id.popup_btn_reject);
            if(this.m_msgRecord.getMenuCancle() !=null && this.m_msgRecord.getMenuCancle().length() > 0)
            	m_btnNO.setText(this.m_msgRecord.getMenuCancle());
            
            
            m_btnNO.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The closing thread is stopped before any outcome, including an unbound
                    // service.
                    m_closeThread.stopMe();
                    MobiService m_mobiService = PopUpActivity.this.m_mobiService;

                    if (m_msgRecord.isRecordValid())
                    {
                        // A reject is recorded and queued only while the service is bound;
                        // otherwise only an error is logged and the popup still closes.
                        if (PopUpActivity.this.m_mobiService != null)
                        {
                            PopUpActivity.this.m_mobiService.stopRingandVibration();
                            MSGResponse response = new MSGResponse();
                            // Status 2 marks the rejection, unlike 1 for accept and 4 for a record
                            // no longer valid.
                            response.RESPONSE_STATUS = 2;
                            response.RESPONSE_TIME = System.currentTimeMillis();
                            response.DELIVERED = true;
                            m_msgRecord.setUnreaded(false);
                            m_msgRecord.addResponseMSG(response);
                            m_application.saveFiles();
                            Log.d("MCALL", "Start Outgoing Process");
                            sendResponseToServer();
                        }
                        else
                        {
                            Log.e("MCALL", "ERROR m_mobiService is null in POPUP activity");
                        }
                    }
                    else // record not valid
                    {
                        // Same once-only not-valid response as in the accept handler, guarded by
                        // the time-up flag.
                        if (!m_msgRecord.isTimeUP())
                        {
                            MSGResponse response = new MSGResponse();
                            response.RESPONSE_STATUS = 4;
                            response.RESPONSE_TIME = System.currentTimeMillis();
                            response.DELIVERED = true;
                            m_msgRecord.setUnreaded(false);
                            m_msgRecord.addResponseMSG(response);
                            m_msgRecord.setTimeUP(true);
                            m_msgRecord.setStatus_type("NA");
                            m_application.saveFiles();
                            Toast.makeText(PopUpActivity.this, getString(R.string.popup_msg_not_valid), Toast.LENGTH_LONG).show();
                        }
                    }
                    //If the notification is from an escalation scheme, show up-to-date escalation statuses
                    if (m_msgRecord.isEscalation())
                    {
                        // Escalation records also send a refresh broadcast for escalation statuses
                        // after the reply.
                        Intent intent = new Intent("NV_MESAGE_RECORDS_REFRESH_ESCALATIONS");
                        sendBroadcast(intent);
                    }
                    //Cancel the message from the notification bar
                    m_notificationManager.cancel(m_msgRecord.getNotificationID());
                    Log.d("POPUP", "Close the popup because user has rejected the alarm");
                    PopUpActivity.this.finish();
                }
            });

            // A record already expired when the popup opens gets its status-4 response once, and
            // refresh and not-valid broadcasts go out; the popup stays open.
            if (!m_msgRecord.isRecordValid() && !m_msgRecord.isTimeUP()) //record is not valid (time)
            {
                MSGResponse response = new MSGResponse();
                response.RESPONSE_STATUS = 4;
                response.RESPONSE_TIME = System.currentTimeMillis();
                response.DELIVERED = true;
                m_msgRecord.setUnreaded(false);
                m_msgRecord.addResponseMSG(response);
                m_msgRecord.setTimeUP(true);
                m_msgRecord.setStatus_type("NA");
                m_application.saveFiles();
                Utils.broadCastAction("NV_MESAGE_RECORDS_REFRESH");
                Utils.broadCastAction("NV_MSG_NOT_VALID_ANYMORE");
                // The service is usually not yet bound this early in onCreate, so this stop only
                // happens when it already is.
                if (m_mobiService != null)
                    m_mobiService.stopRingandVibration();
                Toast.makeText(getApplicationContext(), getString(R.string.popup_msg_not_valid), Toast.LENGTH_LONG).show();
            }
            m_tvServerName.setText(m_msgRecord.getServerName());
        }
        else
        {
            // Without the extra there is no record to show, so the popup closes at once.
            Log.e("MCALL", "Could not get EXTRA_MSGRESPONSE_ID, finish PopupActivity.");
            finish();
        }
    }

    //--------------------------------------------------------------------------------------------------------
    private void sendResponseToServer()
    {
        // The record is always queued; sending starts now only if the service is bound and
        // connected, otherwise it stays queued.
        NApplication.OUTGOING_Q.add(m_msgRecord);
        if (m_mobiService != null)
        {
            if (m_mobiService.isConnectedToAnyServer())
                m_mobiService.startOutgoingProcess();
        }
    }

    //--------------------------------------------------------------------------------------------------------
    private void updateAlarmUIDialog()
    {
	    // Only priorities 0 through 9 index the colour array, so it needs at least ten entries; a
	    // priority of 3 paints the split line with prColor[3], and others keep the current colour.
	    if(m_msgRecord.getPrio() >= 0 && m_msgRecord.getPrio() <= 9) {
		    int[] prColor = getResources().getIntArray(R.array.priorityColorArray);
		    TextView tv = (TextView) findViewById(R.id.popup_splitline);
		    GradientDrawable bgShape = (GradientDrawable) tv.getBackground();
		    bgShape.setColor(prColor[m_msgRecord.getPrio()]);
	    }
        // A null or empty full message falls back to the short message.
        if (m_msgRecord.getMessage() != null && m_msgRecord.getMessage().length() > 0)
        {
            m_msg.setText(m_msgRecord.getMessage());
        }
        else
        {
            m_msg.setText(m_msgRecord.getMessageShort());
        }
        m_title.setText(m_msgRecord.getTitle());
        m_date.setText(m_msgRecord.getTime(this));
        m_msgIcon = (ImageView) findViewById(R.id.message_icon);
        
        //Set the titles based on message type
        if (m_msgRecord.getType() == 3)
        {
            m_activityTitle.setText(getString(R.string.popup_new_task));
            m_msgIcon.setBackgroundResource(R.drawable.task);
        }
        else if (m_msgRecord.getType() == 1)
        {
        	 m_activityTitle.setText(getString(R.string.popup_new_alarm));
             m_msgIcon.setBackgroundResource(R.drawable.alert);
        }
        else if (m_msgRecord.getType() == 2)
        {
        	m_msgIcon.setBackgroundResource(R.drawable.alert);
        	m_activityTitle.setText(getString(R.string.popup_new_message));
        }
    }

    //--------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        // The inherited flag is set before saving and unbinding while the popup leaves the
        // foreground.
        m_bDonotSendBackground = true;
        m_application.saveFiles();
        // Unbinding here means m_mobiService can be null again once the popup is paused.
        doUnbindService();
        super.onPause();
    }

    //--------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        // Dims what is behind the popup to 65 percent.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.65f;
        // setFlags applies only the bits inside the mask, and FLAG_FORCE_NOT_FULLSCREEN lies
        // outside FLAG_FULLSCREEN, so this call clears the fullscreen flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Together with the next two flags this lets the popup show over the keyguard and switch
        // the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Binding on every resume pairs with the unbind in onPause.
        doBindService();
        super.onResume();
    }

    //--------------------------------------------------------------------------------------------------------
    void doBindService()
    {
        // BIND_AUTO_CREATE starts MobiService if it is not running; the service reference arrives
        // later in mConnection.
        bindService(new Intent(this, MobiService.class), mConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, not when the connection callback
        // arrives.
        m_IsBound = true;
    }

    //--------------------------------------------------------------------------------------------------------
    void doUnbindService()
    {
        // Guards against calling unbindService without a bind, which Android rejects with an
        // exception.
        if (m_IsBound)
        {
            unbindService(mConnection);
            m_IsBound = false;
        }
    }

    //--------------------------------------------------------------------------------------------------------
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to MobiService.LocalBinder to reach the in-process service
            // object.
            m_mobiService = ((MobiService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the reference makes every null check treat the service as gone.
            m_mobiService = null;
        }
    };

    //--------------------------------------------------------------------------------------------------------
    private void showFailedAccess()
    {
        // Shown after a wrong confirmation ID below the third attempt; its button empties the ID
        // field so the user can retry.
        final ADialog alertDialog = new ADialog(this);

        alertDialog.setIcon(R.drawable.info);
        alertDialog.setType(ADialog.Type.custom);
        alertDialog.setTitle(getResources().getString(R.string.dialog_failed_auth_title));
        alertDialog.setMessage(getResources().getString(R.string.dialog_failed_auth_message));
        alertDialog.setButton(getResources().getString(R.string.dialog_failed_auth_ok), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_userID.setText("");
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    //--------------------------------------------------------------------------------------------------------
    private void showAccessDenied()
    {
        // Its button dismisses the dialog and finishes the popup, so no further ID attempts are
        // possible.
        final ADialog alertDialog = new ADialog(this);

        alertDialog.setIcon(R.drawable.info);
        alertDialog.setType(ADialog.Type.custom);
        alertDialog.setTitle(getResources().getString(R.string.dialog_access_denied_title));
        alertDialog.setMessage(getResources().getString(R.string.dialog_access_denied_message));
        alertDialog.setButton(getResources().getString(R.string.dialog_access_denied_ok), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
                Log.d("POPUP", "Closing popup showAccessDenied()");
                PopUpActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    //--------------------------------------------------------------------------------------------------------
    private class ClosingThread extends Thread
    {
        /**
         * Absolute time in milliseconds, compared with System.currentTimeMillis.
         */
        private long    closingTime = 0;
        /**
         * Volatile so a stopMe call from a button handler on the UI thread is seen by the polling
         * loop.
         */
        private volatile boolean stopMe      = false;

        //-------------------------------------------------------------------------------------------------------
        public ClosingThread(long a_ClosingTime)
        {
            Log.d("POPUP", "Popup created at "+Utils.getTime(System.currentTimeMillis()));
            closingTime = a_ClosingTime;
            Log.d("POPUP", "Closing time set to "+Utils.getTime(closingTime));
            setName("ClosingThread");
            stopMe = false;
        }

        //--------------------------------------------------------------------------------------------------------
        public void stopMe()
        {
            stopMe = true;
        }

        //-------------------------------------------------------------------------------------------------------
        public void run()
        {
            try
            {
                while (!stopMe)
                {
                    // The loop checks once a second and ends when the valid-until time has passed
                    // or the record is marked time-up; with closingTime 5000 ms ahead it runs
                    // about five rounds.
                    if (System.currentTimeMillis() >= closingTime || m_msgRecord.isTimeUP())
                    {
                        Log.d("POPUP", "Closing popup at "+Utils.getTime(System.currentTimeMillis()));
                        break;
                    }
                    Thread.sleep(1000);
                }
            }
            catch (Exception e)
            {
                // An interrupted sleep or other exception only ends the loop and is logged.
                e.printStackTrace(Log.out);
            }
        }
    }

    public void showConfirmCall() {
    	// Builds the same dialog as showFailedAccess, with the failed-auth texts and an OK button
    	// that empties the ID field.
    	final ADialog alertDialog = new ADialog(this);

        alertDialog.setIcon(R.drawable.info);
        alertDialog.setType(ADialog.Type.custom);
        alertDialog.setTitle(getResources().getString(R.string.dialog_failed_auth_title));
        alertDialog.setMessage(getResources().getString(R.string.dialog_failed_auth_message));
        alertDialog.setButton(getResources().getString(R.string.dialog_failed_auth_ok), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_userID.setText("");
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    	}


    private void setPopUpScreenSize() { /* &&&&&&&&&&&&&&&&&&&&&& Opening Popup as Oriented Size &&&&&&&&&&&&&&&&&&&&&&&&&&&&&& */
        // Null means init exited before finding the container, so the size is left alone.
        if (m_mainContainer != null) {
            int orient = Utils.getCurrentOrientation(getApplicationContext());

            if (orient == Configuration.ORIENTATION_PORTRAIT) {   /*Portrait Mode*/
                ViewGroup.LayoutParams params = m_mainContainer.getLayoutParams();
                // Portrait uses 75 percent of the screen width; a 1080 px wide screen gives 810
                // px.
                params.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * .75f);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                m_mainContainer.setLayoutParams(params);
            } else if (orient == Configuration.ORIENTATION_LANDSCAPE) {  /* Landscape Mode */
			    // Landscape uses 95 percent when the alarm list is visible and 45 percent
			    // otherwise; on a 1920 px wide screen that is 1824 px or 864 px.
			    if (mMultipleAlarmsLv != null && mMultipleAlarmsLv.getVisibility() == View.VISIBLE) {
				    ViewGroup.LayoutParams params = m_mainContainer.getLayoutParams();
				    params.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels*0.95f);
				    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				    m_mainContainer.setLayoutParams(params);
			    } else {
			    	ViewGroup.LayoutParams params = m_mainContainer.getLayoutParams();
			        params.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.45f);
			        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			        m_mainContainer.setLayoutParams(params);
			    }
		    }
        }
	    
    }

    /*
		*Sort the List by Priority first
		*/
    private Vector<MSGRecord> sortUnreadAlarmsList(){

        //Comparing them with priorities
        Vector<MSGRecord> myUnreaddedAlarms = unreadRecords;
        // Orders priority 1 first, then 2 through 9, then 0; records outside 0 to 9 come after all
        // of these and are ordered by timestamp. Priorities [0, 3, 1] sort to [1, 3, 0].
        Comparator<MSGRecord> alarmComparator = new Comparator<MSGRecord>() {
            @Override
            public int compare(MSGRecord alarm1, MSGRecord alarm2) {
                String prio1 = alarm1.getPrio()+"";
                String prio2 = alarm2.getPrio()+"";

                // Equal priorities inside 0 to 9 tie; two equal priorities outside that range fall
                // through to the timestamp comparison.
                if(prio1.equalsIgnoreCase(prio2) && alarm1.getPrio() >= 0 && alarm1.getPrio() <= 9){ return 0; }
                if(prio1.equalsIgnoreCase("1")){ return -1; }
                else if(prio2.equalsIgnoreCase("1")) { return 1; }
                else if(prio1.equalsIgnoreCase("2")){ return -1; }
                else if(prio2.equalsIgnoreCase("2")) { return 1; }
                else if(prio1.equalsIgnoreCase("3")){ return -1; }
                else if(prio2.equalsIgnoreCase("3")) { return 1; }
                else if(prio1.equalsIgnoreCase("4")){ return -1; }
                else if(prio2.equalsIgnoreCase("4")) { return 1; }
                else if(prio1.equalsIgnoreCase("5")){ return -1; }
                else if(prio2.equalsIgnoreCase("5")) { return 1; }
                else if(prio1.equalsIgnoreCase("6")){ return -1; }
                else if(prio2.equalsIgnoreCase("6")) { return 1; }
                else if(prio1.equalsIgnoreCase("7")){ return -1; }
                else if(prio2.equalsIgnoreCase("7")) { return 1; }
                else if(prio1.equalsIgnoreCase("8")){ return -1; }
                else if(prio2.equalsIgnoreCase("8")) { return 1; }
                else if(prio1.equalsIgnoreCase("9")){ return -1; }
                else if(prio2.equalsIgnoreCase("9")) { return 1; }
                //0 in the end
                else if(prio1.equalsIgnoreCase("0")){ return -1; }
                else if(prio2.equalsIgnoreCase("0")) { return 1; }
                else {
                    // Older timestamps sort first among records outside the 0 to 9 priority range.
                    return Long.valueOf(alarm1.getTimeStamp()).compareTo(Long.valueOf(alarm2.getTimeStamp()));
                }
            }
        };

        // Collections.sort reorders the vector in place, so unreadRecords itself ends up sorted
        // and is returned.
        if (myUnreaddedAlarms != null)
            Collections.sort(myUnreaddedAlarms, alarmComparator);
        else{
            Log.e("MCALL", "There is no record in the list. Sorting not possible while sorting unread alarms.");
        }
        return myUnreaddedAlarms;
    }

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d("MCALL", "PopUpActivity onReceive: " + action);
			// A broadcast with no action is ignored.
			if (action == null)
				return;
			switch (action)
			{
				case "at.newvoice.mobicall.newunreadedalarm":
					// With the list disabled a new unread alarm simply closes this popup.
					if(isShowingList) {
						// The same wake and keyguard flags as onResume are applied so the
						// refreshed popup shows even if the screen went dark.
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

						// A fresh list replaces the old one; a null result closes the popup
						// because nothing is left to show.
						unreadRecords = m_application.getAllActiveUnreadAlarms();
						if (unreadRecords == null) {
							Log.d("MCALL", "Finish PopUpActivity because we have no active alarms to show!");
							finish(); //Finish the activity if we have no active alarm to show
						} else {
							Log.d("MCALL", "PopUpActivity UnreadAlarms count: " + unreadRecords.size());
							// The first record is taken before sorting, then found again by ID
							// after sorting, so that record is the one auto-selected.
							notificationID = unreadRecords.get(0).getNotificationID();
							mMultiAlarmAdapter = new MultiAlarmAdapter(getApplicationContext(), sortUnreadAlarmsList());
							mMultipleAlarmsLv.setAdapter(mMultiAlarmAdapter);
							if (unreadRecords != null && unreadRecords.size() > 0) {
								mMultipleAlarmsLv.setVisibility(View.VISIBLE);
								for (int i = 0; i < unreadRecords.size(); i++) {
									if (unreadRecords.get(i).getNotificationID() == notificationID) {
										// Here the row listener from init is already set, so this
										// click loads the chosen record into the dialog.
										mMultipleAlarmsLv.performItemClick(mMultipleAlarmsLv.getAdapter().getView(i, null, null), i, mMultipleAlarmsLv.getAdapter().getItemId(i));
									}
								}
							}
						}
						// The list may just have become visible, which changes the landscape width
						// from 45 to 95 percent.
						setPopUpScreenSize();
					}
                    else {
						finish();
					}
					break;
				case Intent.ACTION_SCREEN_OFF:
					Log.v("MCALL", "PopUpActivity onReceive SCREEN OFF");
					// Turning the screen off closes the popup; onDestroy then stops ringing and
					// vibration if the service is bound.
					finish();
					break;
			}
		}

	};

}
