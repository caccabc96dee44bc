/*
 * Runs the dialer and in-call screen. A number comes from the keypad, hardware keys, a phone
 * contact or the call history, and the call button dials it through the SIP service, hangs up, or
 * completes a transfer. The service reports back through the NVCallObserver callbacks:
 * onCallStateChanged moves each report onto the UI thread, updates flags such as mCallActive,
 * mCallRemoteHold and mCallInTransfer, and then calls updateGUI so that view visibility follows
 * those flags. A Call record is created when dialing or ringing and marked answered on connect; on
 * termination it is added to the history list with the duration that the one-second timer read
 * from the call. The video callbacks show or hide the incoming-video surface, and the
 * SurfaceHolder callbacks attach that surface to the call's video window.
 */
package at.newvoice.mobicall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.adapter.CallHistoryAdapter;
import at.newvoice.mobicall.adapter.CallHistoryAdapterLoader;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.Call;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.sip.NVCallObserver;
import ch.newvoice.mobicall.sip.NVSIPCall;
import ch.newvoice.mobicall.sip.NVSIPVideoPreviewHandler;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.AspectFrameLayout;
import ch.newvoice.mobicall.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_orient;

/**
 * Serves as its own call-state observer, contacts loader callback, contact-list click listener and
 * incoming-video surface callback, so all of these events act on the one shared set of fields
 * below.
 */
public class CallActivity extends OrientedActivity implements NVCallObserver,
		LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener,
		SurfaceHolder.Callback
{
	private View mMainView = null;

	
	private TextView mStatusInfo = null;
	/**
	 * Non-null only from startCallTimer until call termination or onDestroy; startCallTimer checks
	 * for null so that a second CALL_CONNECTED report does not schedule a second timer.
	 */
	private Timer mCallDurationTimer = null;

	private TextView mDialInfo = null;
	private TextView mContactInfo = null;
	
	
	private SIPService mSIPClient = SIPService.getInstance();
	/**
	 * True from dialing or ringing until CALL_TERMINATED. It decides whether the call button hangs
	 * up or dials, whether keypad digits become DTMF or go into the number field, and whether the
	 * volume keys are taken over.
	 */
	private boolean mCallActive = false;
	private ImageButton mCallButton = null;
	
	
	private LinearLayout mDialer = null;
	private LinearLayout mDialPad = null;
	private LinearLayout mCallActions = null;
	private LinearLayout mContactSelection = null;
	private LinearLayout mCallHistoryLayout = null;
	
	private LinearLayout mBottomButtons = null;
	
	/**
	 * Hold set locally by the hold button, separate from mCallRemoteHold, which the service
	 * reports; updateGUI resets it to false whenever no call is active.
	 */
	private boolean mCallOnHold = false;
	private ImageButton mHoldCallButton = null;
	
	private ImageButton mCallTransferButton = null;
	
	private ImageButton mVideoStreamSwitch = null;
	
	private ImageButton mSwitchCamera = null;
	/**
	 * Only when this is true does setupVideoSurface show the camera switch button.
	 */
	private boolean mHasSeveralCams = false;
	
	
	/**
	 * While true, the call button performs an attended transfer instead of hanging up, and keypad
	 * digits build the transfer target instead of being sent as DTMF.
	 */
	private boolean mCallInTransfer = false;

	private ImageButton mAcceptIncoming = null;
	private ImageButton mBackSpaceButton = null;
	
	/**
	 * Set by onCallHoldChanged and read once per second by the duration timer to choose the status
	 * label.
	 */
	private boolean mCallRemoteHold = false;
	
	private ImageButton mDTMFButton = null;
	/**
	 * Mirrors the DTMF button toggle. dtmfOptionSwitch and holdCallOptionSwitch never leave this
	 * and mCallOnHold true at the same time.
	 */
	private boolean mSendingDTMF = false;
	
	private FrameLayout mVideoContainer = null;
	private SurfaceView mSurfaceIncomingVideo = null;
	
	/**
	 * Toggled by the full-screen button and applied by videoAdjustSizes; the system UI listener
	 * only reveals controls while it is true.
	 */
	private boolean mVideoIsFullScreen = false;
	
	/**
	 * Text typed into the contact search field; onCreateLoader wraps it in % wildcards for the
	 * LIKE clause, so an empty string matches every contact that has a phone number.
	 */
	private String mSearchString = "";
	
	/**
	 * Reused for every query, and its single entry is overwritten in onCreateLoader; it must hold
	 * exactly one value to match the single ? in SELECTION.
	 */
	private String[] mSelectionArgs = { mSearchString };

	private enum DialMethod {
	    DIAL_PAD,
	    DIAL_PHONE_CONTACT,
	    SHOW_CALL_LOGS
	}
	
	/**
	 * Selects which input panel setDialMethod shows; the keypad is the default until one of the
	 * three selector buttons is pressed.
	 */
	private DialMethod mDialMethod = DialMethod.DIAL_PAD;

	private LinearLayout mDialMethodLayout = null;
	private ImageButton mDialMethodDialPad = null;
	private ImageButton mDialMethodContacts = null;
	private ImageButton mCallHistoryButton = null;
	
	// Index of the contact id column in PROJECTION
	private static final int CONTACT_ID_INDEX = 0;

	
	// A CursorAdapter for putting contact info into the ListView.
	private SimpleCursorAdapter mCursorAdapter;
	
	// The list showing the phone contacts.
	private ListView mContactsList;
	
	
	// Defines the columns retrieved for the list.
	@SuppressLint("InlinedApi")
	private static final String[] PROJECTION = {
	    	ContactsContract.Contacts._ID,
	    	ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
	    	ContactsContract.Contacts.LOOKUP_KEY
	};
		
	// Defines the 'where' clause for a query.
	@SuppressLint("InlinedApi")
	private static final String SELECTION =
	    // Searches over the 'has phone number' column, looking for contacts that have a value of '1'.
	    ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " +
	    // Searches over the 'display name' column.
	    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";

	// Defines an array that contains column names to move from the Cursor to the ListView.
	@SuppressLint("InlinedApi")
	private static final String[] FROM_COLUMNS = {
	   	ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
	};
	 
	// Defines an array that contains resource ids for the layout views
	// that get the Cursor column contents.
	private static final int[] TO_IDS = {
	    R.id.contact_name
	};
	
	/**
	 * Static, so the preview on/off flag in videoPreviewActive outlives a recreated activity;
	 * onCreate restores the preview view and button label from it through setupVideoPreview.
	 */
	private static NVSIPVideoPreviewHandler previewHandler = new NVSIPVideoPreviewHandler();

	/**
	 * Connected seconds, refreshed on each timer tick from the call info and written into the
	 * record on termination; it stays 0 for a call that never connected, because the timer starts
	 * only on CALL_CONNECTED.
	 */
	private int mCallDuration = 0;
	/**
	 * History entry for the call in progress. startCall creates it for outgoing calls and the
	 * first CALL_RINGING creates it for incoming ones; termination adds it to the history adapter
	 * and then sets it back to null.
	 */
	private Call mCurrentCallRecord = null;
	
	/**
	 * Created once per activity instance in onResume, so later resumes reuse the history adapter
	 * it filled.
	 */
	private CallHistoryAdapterLoader mHistoryLoader = null;
	
	private ListView mCallHistoryList = null;
	
	/**
	 * Stays null where the proximity wake lock level is unsupported; acquireProximityLock and
	 * releaseProximityLock then do nothing.
	 */
	private PowerManager.WakeLock mProximityScreenLock = null;

	/**
	 * Copies of the cbCallHold, cbCallTransfer and videoEnable preferences, kept current by
	 * mPreferenceListener and read when a call connects or ends.
	 */
	private boolean mCanHold;
	private boolean mCanTransfer;
	private boolean mVideoEnabled;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
	 * held only by a local variable could be collected and would stop receiving changes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener;

	private Spinner mStatusSpinner;
	
	/**
	 * Posts the delayed re-hide of the full-screen controls; termination clears its pending
	 * callbacks so they cannot hide the idle dialer.
	 */
	private Handler mHideSystemUIHandler = new Handler();
	
	/**
	 * The video-permission dialog currently shown, if any; askPermissionToTransferVideo checks it
	 * so that only one dialog appears, and termination or video teardown dismisses it.
	 */
	private ADialog mDialogShowVideo = null;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		final Window window = getWindow();
		// These flags turn the screen on, show the activity over the lock screen and keep the
		// screen on while it is visible, so a call can be handled without unlocking.
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		

		
		setContentView(R.layout.dialer);


		// Portrait is forced here and again on termination; adjustCameraOrientation still follows
		// the display rotation reported by the window manager.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		mMainView = findViewById(R.id.main_view);
		
		mCallHistoryList = (ListView) findViewById(R.id.callhistory_listview);
		
		// Picking a history entry only fills the number and name fields; the call button still has
		// to be pressed to dial.
		mCallHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Call callRecord = (Call) mCallHistoryList.getAdapter().getItem(position);
				
				mDialInfo.setText(callRecord.getDestination());
				mContactInfo.setText(callRecord.getDisplayName());
				
			}
		});

		
		// Read once at creation; a device with a single camera never shows the camera switch
		// button.
		mHasSeveralCams = Camera.getNumberOfCameras() > 1;
		
		
		mBottomButtons = (LinearLayout) findViewById(R.id.bottom_buttons);
		
		
		mSurfaceIncomingVideo = (SurfaceView) findViewById(R.id.surfaceIncomingVideo);
		

		mMainView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				
				// In full-screen video, visibility 0 means the system bars have come back, usually
				// after a touch; the controls are then shown for five seconds and hidden again
				// along with the bars. The GONE check keeps a second reveal from posting another
				// timer while the controls are already shown.
				if (visibility == 0 && mVideoIsFullScreen && mBottomButtons.getVisibility() == View.GONE)
				{
					mBottomButtons.setVisibility(View.VISIBLE);
					mCallActions.setVisibility(View.VISIBLE);
					
					
					mHideSystemUIHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBottomButtons.setVisibility(View.GONE);
							mCallActions.setVisibility(View.GONE);
							hideSystemUi();
						}
					}, 5000);
				}
			}
		});
		
		final SurfaceView previewView = (SurfaceView) findViewById(R.id.surfacePreviewCapture);
		
		// The preview box is a quarter of the screen with its sides swapped: on a 1080x1920
		// portrait screen params.width becomes 480 and params.height 270, which gives a
		// landscape-shaped box.
		final int width = getResources().getDisplayMetrics().widthPixels / 4;
		final int height = getResources().getDisplayMetrics().heightPixels / 4;
		
		ViewGroup.LayoutParams params = previewView.getLayoutParams();
		params.width = height;
		params.height = width;
		
		previewView.setLayoutParams(params);
		
		// Puts the preview surface above the incoming-video SurfaceView, so the local preview
		// stays visible on top of the remote picture.
		previewView.setZOrderMediaOverlay(true);
		
		final Button buttonPreviewShow = (Button) findViewById(R.id.buttonShowPreview);
		

		mVideoContainer = (FrameLayout) findViewById(R.id.videoContainer);

		// The incoming surface starts hidden unless a call already has a video window;
		// setupVideoSurface makes it visible once video starts.
		if (SIPService.getCurrentCall() == null || SIPService.getCurrentCall().getVideoWindow() == null)
			mSurfaceIncomingVideo.setVisibility(View.GONE);
		
		setupVideoPreview(previewView, buttonPreviewShow);
		
		// This activity's surface callbacks attach and detach the remote video window, while the
		// static previewHandler handles the capture preview surface.
		mSurfaceIncomingVideo.getHolder().addCallback(this);
		previewView.getHolder().addCallback(previewHandler);
		
		if (mSIPClient == null)
			mSIPClient = SIPService.getInstance();

		// Registered before init() replays the current call state, so this activity handles both
		// the replayed state and later reports.
		mSIPClient.setCallStateObserver(this);
		

		mDialer = (LinearLayout) findViewById(R.id.keypad_dialer);
		mDialPad = (LinearLayout) findViewById(R.id.keypad_dialer_internal);
		mCallActions = (LinearLayout) findViewById(R.id.incall_actions);
		mContactSelection = (LinearLayout) findViewById(R.id.contacts_selection);
		mCallHistoryLayout = (LinearLayout) findViewById(R.id.call_history_view);
		
		
		// Info thats visible in the call Mode
		mStatusInfo = (TextView) findViewById(R.id.details_callstatus);
		// Precedence for the initial status: SIP unavailable comes first, then not registered,
		// then ready.
		if (!mSIPClient.isSIPAvailable()) 
			mStatusInfo.setText(R.string.sip_disabled);
		else if (!mSIPClient.isRegistered())
			mStatusInfo.setText(R.string.sip_register_fail);
		else
			mStatusInfo.setText(R.string.sip_ready);

		
		mDialInfo = (TextView) findViewById(R.id.details_called_number);
		mContactInfo = (TextView) findViewById(R.id.details_remoteparty);
		
		
		mAcceptIncoming = (ImageButton) findViewById(R.id.call_answer_incoming);
		mAcceptIncoming.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only the accept button is hidden here; the in-call actions appear when the
				// service reports CALL_CONNECTED.
				mSIPClient.answerCall();
				mAcceptIncoming.setVisibility(View.GONE);
			}
		});
		
		// init dialpad by setting a common click listener for all the buttons.
		View.OnClickListener dialPadListener = new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				
				// The digit sent is the button's label text, so each keypad button's text must be
				// exactly the character to dial.
				final String number = ((Button)view).getText().toString();
				
				enterNumber(number);
			}
		};
		
		findViewById(R.id.dial_0).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_1).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_2).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_3).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_4).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_5).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_6).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_7).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_8).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_9).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_asterisk).setOnClickListener(dialPadListener);
		findViewById(R.id.dial_sharp).setOnClickListener(dialPadListener);
		
		mBackSpaceButton = (ImageButton) findViewById(R.id.dial_backspace);
		mBackSpaceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {

				// The name is cleared because an edited number no longer matches the picked
				// contact; backspace on an empty number changes nothing else.
				mContactInfo.setText("");

				final String dialInfo = mDialInfo.getText().toString();
				
				if (!dialInfo.isEmpty())
				{
					mDialInfo.setText(dialInfo.substring(0, dialInfo.length() - 1));
				}
			}
		});
		

		//////////////////////////////// CALL IN PROGRESS ACTIONS /////////////////////////////
		mCallButton = (ImageButton) findViewById(R.id.call);
		// Outside transfer mode the button hangs up an active call, or when idle checks
		// registration and the number and then dials. In transfer mode it starts an attended
		// transfer to the number entered.
		mCallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				
				// if we are currently in transfer mode than we don't want to
				// hangup calls anymore ...
				if (!mCallInTransfer)
				{
					if (mCallActive)
					{
						// The hang-up status is set before hangupCall, so the record already
						// carries it if the termination callback runs during that call.
						if (mCurrentCallRecord != null)
							mCurrentCallRecord.setStatusCallHangup();
						
						mSIPClient.hangupCall();
					}
					else 
					{
						if (canStartCalling()) {
							
							final String number = getDialedNumberValidated();
							
							

							if (number != null) {
								
								startCall(number);
							}
						}
					}
				}
				else
				{
					// Transfer mode stays on after an attended transfer starts; updateGUI with an
					// active call puts the dialer back to invisible.
					final String number = getDialedNumberValidated();
					
					if (number != null)
						mSIPClient.callTransferAttended(number);

					updateGUI();
				}
			}
		});
		
		/////////// HOLD /////////////////
		mHoldCallButton = (ImageButton) findViewById(R.id.call_hold);
		mHoldCallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				holdCallOptionSwitch();
			}
		});
		
		//////////// TRANSFER ////////////////
		mCallTransferButton = (ImageButton) findViewById(R.id.call_transfer);
		mCallTransferButton.setOnClickListener(new View.OnClickListener() {

			// Kept on the listener across its two clicks: the first click saves the caller's
			// number and name, and the second puts them back if no valid target was entered.
			String remoteDialInfo = null, remoteContact = null;
			@Override
			public void onClick(final View view) {

				// The first click enters transfer mode: the dialer is shown, the fields are
				// cleared for the target, and the button is marked selected.
				if (!mCallInTransfer)
				{
					mCallInTransfer = true;

					mDialer.setVisibility(View.VISIBLE);
					mBackSpaceButton.setVisibility(View.VISIBLE);

					remoteDialInfo = mDialInfo.getText().toString();
					remoteContact = mContactInfo.getText().toString();

					mDialInfo.setText("");
					mContactInfo.setText(R.string.sip_transfer_to);
					
					mCallTransferButton.setBackgroundResource(R.drawable.btn_default_selected);
					
					mCallButton.setImageResource(R.drawable.ic_action_call);
					
					// When the current call can be replaced, the call button stays as a green call
					// button for an attended transfer; otherwise it is hidden, so a second press
					// of the transfer button is the only way to transfer.
					boolean isReplaceable = false;
					
					NVSIPCall currentCall = SIPService.getCurrentCall();
					
					if (currentCall != null)
						isReplaceable = currentCall.canReplaceCall();
					
					if (isReplaceable)
					{
						mCallButton.setVisibility(View.VISIBLE);
						mCallButton.setBackgroundResource(R.drawable.btn_back_green);
					}
					else
						mCallButton.setVisibility(View.GONE);
				}
				else
				{
					// The second click leaves transfer mode and transfers to a valid target; with
					// no valid target the in-call layout and the saved caller details are restored
					// instead.
					mCallInTransfer = false;
					final String number = getDialedNumberValidated();
					
					if (number != null)
						mSIPClient.callTransfer(number);
					else
					{
						// The saved values are written after updateGUI, so they remain even in the
						// case where updateGUI clears the fields.
						updateGUI();

						if (remoteDialInfo != null)
							mDialInfo.setText(remoteDialInfo);
						if (remoteContact != null)
							mContactInfo.setText(remoteContact);
					}
					
					mCallButton.setVisibility(View.VISIBLE);
					
					mCallTransferButton.setBackgroundResource(R.drawable.btn_default_normal);
				}
			}
		});
		
		////////////////// VIDEO /////////////////
		mVideoStreamSwitch = (ImageButton) findViewById(R.id.call_video_switch);
		
		mVideoStreamSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {

				// Toggles video on the current call; the button's selected look is set by
				// setupVideoSurface and cleared by destroyVideoSurface, not here.
				SIPService.getCurrentCall().switchVideoMedia();
			}
		});
		
		////////////////// SWITCH CAMERA /////////////////////
		mSwitchCamera = (ImageButton) findViewById(R.id.call_camera_switch);
		mSwitchCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {

				SIPService.getCurrentCall().switchActiveCamera();

				// The rotation is applied again after switching, so the newly active camera gets
				// the same orientation as the display.
				adjustCameraOrientation();
			}
		});


		//////////////// DTMF /////////////////
		mDTMFButton = (ImageButton) findViewById(R.id.show_keypad);
		mDTMFButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				dtmfOptionSwitch();
			}
		});
		

		////////////// Android SDK Version ////////////////
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		
		// Set up the lock we need to dim the screen if a call is activated and the 
		// proximity sensor detects a object close by
		PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
		// isWakeLockLevelSupported exists only from API 21; on older platforms the call throws
		// NoSuchMethodError and the screen is not switched off by proximity.
		try {
			if (powerMgr.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
				mProximityScreenLock = powerMgr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "incall");
		} catch (NoSuchMethodError e) {
			Log.e("MCALL", "Can't activate wake lock on this device");
			mProximityScreenLock = null;
		}
		//////////////////// Contacts Selection //////////////////////
		mContactsList = (ListView) findViewById(R.id.contacts_listview);
		
		// The camera, contacts and microphone permissions are all required. If any one is missing,
		// the activity shows a message and finishes without running init(), so none of the
		// contact, presence or preference setup happens.
		boolean hasPermissions = true;
		
		// Check for permissions
		if (!Utils.appHasPermission(this, Manifest.permission.CAMERA)) 
			hasPermissions = false;
		else if (!Utils.appHasPermission(this, Manifest.permission.READ_CONTACTS))
			hasPermissions = false;
		else if (!Utils.appHasPermission(this, Manifest.permission.RECORD_AUDIO))
			hasPermissions = false;
		

		if (!hasPermissions)
		{
			Toast.makeText(this, R.string.permission_nosip, Toast.LENGTH_LONG).show();

			finish();
		}
		else
			init();		
	}
	

	/**
	 * Finishes the setup that needs permissions: the contact list loader, dial method buttons,
	 * message button, full-screen switch, presence spinner and preference copies. It then replays
	 * the service's current call state so the screen matches a call already in progress.
	 */
	private void init() 
	{
		// Initialized the cursor adapter, to display all contacts
		mCursorAdapter = new SimpleCursorAdapter(
			    this,
			    R.layout.contact_list_item,         // Referring to own contact list design file
			    null,                               
			    FROM_COLUMNS, TO_IDS,
			    0);							

		/*
		 * Sets the adapter for the ListView
		 */
		mContactsList.setAdapter(mCursorAdapter);
		// Contact taps go to this activity's onItemClick, which looks up the mobile number on a
		// background thread.
		mContactsList.setOnItemClickListener(this);
			    
		final EditText searchEdit = (EditText) findViewById(R.id.contact_search);
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence searchText, int start, int before, int count) {
			    
				// Every keystroke restarts loader 0, which calls onCreateLoader again with the new
				// text; the previous cursor is replaced when the new one arrives.
				mSearchString = searchText.toString();
				
				// reload the contacts data based on the new text query
				getLoaderManager().restartLoader(0, null, CallActivity.this);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable et) 
			{
				// The search icon is shown only while the field is empty, and removed as soon as
				// text is typed.
				if (et.toString().isEmpty())
					searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_search, 0, 0, 0);
				else
					searchEdit.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
						
			} 
		});
		
		
		// The first query runs with an empty search string, so the list starts with all contacts
		// that have a phone number.
		getLoaderManager().initLoader(0, null, this);

		mDialMethodLayout = (LinearLayout) findViewById(R.id.dial_method_selector);
		mDialMethodDialPad = (ImageButton) findViewById(R.id.dial_keypad);
		mDialMethodContacts = (ImageButton) findViewById(R.id.dial_contacts);
		
		mCallHistoryButton = (ImageButton) findViewById(R.id.call_log);
		
		
		
		ImageButton sendSMS = (ImageButton) findViewById(R.id.chat_message);
		
		sendSMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The dialed number is passed to the message screen and then cleared; with an
				// empty number nothing happens.
				final String number = mDialInfo.getText().toString();
				
				if (!number.isEmpty())
				{
					at.newvoice.mobicall.ui.MessageActivity.openMessageActivity(number);

					mDialInfo.setText("");
				}
			}
		});
		
		
		mDialMethodDialPad.setOnClickListener(new View.OnClickListener()
		{
		    @Override 
		    public void onClick(View v) 
		    {
		    	mDialMethod = DialMethod.DIAL_PAD;
		    	setDialMethod();
		    	
		    }
		});
		
		mDialMethodContacts.setOnClickListener(new View.OnClickListener()
		{
		    @Override 
		    public void onClick(View v) 
		    {
		    	mDialMethod = DialMethod.DIAL_PHONE_CONTACT;
		    	setDialMethod();
		    	
		    }
		});

		mCallHistoryButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override 
		    public void onClick(View v) 
		    {
		    	mDialMethod = DialMethod.SHOW_CALL_LOGS;
		    	setDialMethod();
		    	
		    }
		});
		
		

		ImageButton fullScreenSwitch = (ImageButton) findViewById(R.id.fullScreenSwitch);
		
		fullScreenSwitch.setOnClickListener(new View.OnClickListener()
		{
		    @Override 
		    public void onClick(View v) 
		    {
		    	mVideoIsFullScreen = !mVideoIsFullScreen;
		    	videoAdjustSizes();
		    	
		    }
		});
		
		
		// The order of these labels and icons must match the positions 0 to 3 handled in
		// onItemSelected.
		String[] statusMsg = {  getString(R.string.sip_online), 
								getString(R.string.sip_busy), 
		                        getString(R.string.sip_away),
		                        getString(R.string.sip_offline) };

		final int[] imgIcons = { R.drawable.online, R.drawable.busy, R.drawable.away, R.drawable.offline };
		
		
		mStatusSpinner = (Spinner) findViewById(R.id.presence_status_spinner);
		mStatusSpinner.setAdapter(new DialogListAdapter(this, statusMsg, imgIcons));;
		mStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// The first callback comes from the spinner's initial layout, not from the user.
			private boolean mInitialSelection = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Skipping the first callback keeps the screen from publishing a presence status
				// just by opening.
				if (mInitialSelection)
				{
					mInitialSelection = false;
					return;
				}
				
				switch (position)
				{
				case 0:
					mSIPClient.setPresenceStatus(SIPService.NVPresenceStatus.NV_STATUS_ONLINE);
					break;
				case 1:
					mSIPClient.setPresenceStatus(SIPService.NVPresenceStatus.NV_STATUS_BUSY);
					break;
				case 2:
					mSIPClient.setPresenceStatus(SIPService.NVPresenceStatus.NV_STATUS_AWAY);
					break;
				case 3:
					mSIPClient.setPresenceStatus(SIPService.NVPresenceStatus.NV_STATUS_OFFLINE);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			
		});
		
		SharedPreferences mSharedPreferences = NApplication.getApplicationSharedPreferences();
		
		// The spinner is shown only when usePUBLISH is set; onPresenceEnabledChange can show or
		// hide it later.
		boolean enableImplicitSubscribe = mSharedPreferences.getBoolean("usePUBLISH", false);
			
		if (enableImplicitSubscribe)
			mStatusSpinner.setVisibility(View.VISIBLE);
		
		
		
		// Hold and transfer default to on unless the preference turns them off, and video defaults
		// to off.
		mCanHold = mSharedPreferences.getBoolean("cbCallHold", true);
		mCanTransfer =  mSharedPreferences.getBoolean("cbCallTransfer", true);
		
		mVideoEnabled = mSharedPreferences.getBoolean("videoEnable", false);
		
		mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				
				// Only these three keys are tracked and others are ignored; a change takes effect
				// the next time a call connects or ends.
				if (key.equals("cbCallTransfer"))
					mCanTransfer = sharedPreferences.getBoolean(key, true);
				else if (key.equals("videoEnable"))
					mVideoEnabled = sharedPreferences.getBoolean(key, false);
				else if (key.equals("cbCallHold"))
					mCanHold = sharedPreferences.getBoolean(key, true);
			}
		};
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mPreferenceListener);

		// This updates the activity and the buttons according to the current service state
		NVCallState currentState = mSIPClient.getCurrentCallState();
		
		// A null state means the service has no call to report, so only the idle layout from
		// updateGUI is applied.
		if (currentState != null)
			onCallStateChanged(currentState);
		
		updateGUI();
		
		if (!mCallActive)
			setDialMethod();
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		
		// The history loader is created once; later resumes keep the list it already filled.
		if (mHistoryLoader == null)
		{
			mHistoryLoader = new CallHistoryAdapterLoader(mCallHistoryList, this);
			mHistoryLoader.execute();
		}

		// A resume re-registers only when the service is not registered already.
		if (!mSIPClient.isRegistered())
			mSIPClient.reRegister();
		
		// Paired with displayOverlay in onStop, so the two calls alternate as this screen is shown
		// and hidden.
		mSIPClient.hideOverlay();

		Bundle bundle = getIntent().getExtras();
		// ACTION_DIAL carries the number as tel: data; the extra, where given, is taken instead.
		if (getIntent().getData() != null && (bundle == null || bundle.getString("NV_START_CALLBACK_NUMBER") == null))
			mDialInfo.setText(getIntent().getData().getSchemeSpecificPart());
		
		// The callback extra is applied after the intent data, so when both are present the number
		// field ends up with the callback number.
		if (bundle != null)
		{
			String cbNumber = bundle.getString("NV_START_CALLBACK_NUMBER", null);
			
			if (cbNumber != null)
			{
				Log.d("MCALL", "Passed callback number " + cbNumber);
				mDialInfo.setText(cbNumber);
			}
		}
		
		// Rotation is applied on each resume because the display may have turned while the
		// activity was paused.
		adjustCameraOrientation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		mSIPClient.displayOverlay();
	}

	@Override
	protected void onDestroy() {
		// Cancels the timer so that its tasks stop posting status updates to this activity after
		// it is destroyed.
		if (mCallDurationTimer != null)
		{
			mCallDurationTimer.cancel();
			mCallDurationTimer = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onCallStateChanged(final NVCallState state) 
	{
		// Service callbacks may come from another thread, so all view and field changes are posted
		// to the UI thread.
		CallActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				switch (state.callState)
				{
				
				case CALL_TERMINATED: // in case the call has ended remove the video view and reset the status text view  
				{
					// Clearing the transfer, DTMF and remote hold flags lets the next call start
					// in the plain dialing mode.
					mCallRemoteHold = false;
					mCallInTransfer = false;
					mSendingDTMF = false;
					
					// Drops any pending re-hide of the full-screen controls, which would otherwise
					// hide the bottom buttons of the idle dialer.
					mHideSystemUIHandler.removeCallbacksAndMessages(null);
					
					if (mDialogShowVideo != null && mDialogShowVideo.isShowing())
						mDialogShowVideo.dismiss();
					
					// The wait-for-no-proximity release keeps the screen off until the phone
					// leaves the ear.
					releaseProximityLock();
					
					mDTMFButton.setBackgroundResource(R.drawable.btn_default_normal);
					mCallTransferButton.setBackgroundResource(R.drawable.btn_default_normal);
					
					// Save the call details
					if (mCurrentCallRecord != null)
					{
						// mCallDuration holds the last value the timer read, and is 0 if the call
						// never connected.
						mCurrentCallRecord.setCallDuration(mCallDuration);

						// The history list's adapter must be a CallHistoryAdapter for this cast;
						// the finished record is appended and the list refreshed.
						final CallHistoryAdapter adapter = (CallHistoryAdapter) mCallHistoryList.getAdapter();
						adapter.add(mCurrentCallRecord);
						
						adapter.notifyDataSetChanged();
					}
					
					if (mCallDurationTimer != null)
					{
						mCallDurationTimer.cancel();
						mCallDurationTimer = null;
					}
					
					// The record is cleared only after it is saved, so the next CALL_RINGING or
					// startCall creates a new one.
					mCurrentCallRecord = null;
					mCallDuration = 0;
					mStatusInfo.setText(R.string.sip_ready);

					mSurfaceIncomingVideo.setVisibility(View.GONE);
					mVideoContainer.setVisibility(View.GONE);

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
					mBottomButtons.setVisibility(View.VISIBLE);
					
					mDialMethodLayout.setVisibility(View.VISIBLE);
					
					mDTMFButton.setVisibility(View.VISIBLE);
					
					if (mCanTransfer)
						mCallTransferButton.setVisibility(View.VISIBLE);
					
					mHoldCallButton.setVisibility(View.VISIBLE);
					
					mCallButton.setVisibility(View.VISIBLE);
					
					mCallActive = false;
					
					// If the preview was on, showPreview turns it off and flips the static flag,
					// so the next call starts with the preview hidden.
					if (previewHandler.videoPreviewActive)
						showPreview(null);
					
					previewHandler.updateVideoPreview(null);

					break;
				}
				case CALL_CONNECTED:
				{
					// Proximity screen-off is used only for audio calls; with video visible the
					// lock is skipped, and setupVideoSurface releases it if video starts later.
					if (mVideoContainer.getVisibility() == View.GONE)
						acquireProximityLock();
					
					if (mCurrentCallRecord != null)
						mCurrentCallRecord.setStatusCallAnswered();
					
					
					// startCallTimer does nothing if a timer already runs, so repeated
					// CALL_CONNECTED reports keep one timer.
					startCallTimer();
					
					mCallActive = true;
					
					
					// With a remote URI, the display name from it replaces the contact text and
					// the record's name when it is not empty; the number field gets the service's
					// contact lookup of that URI.
					if (!state.remoteURI.isEmpty())
					{
						final String displayName = SIPService.getDisplayNameFromUri(state.remoteURI);
						
						if (!displayName.isEmpty())
						{
							if (mCurrentCallRecord != null)
								mCurrentCallRecord.setDisplayName(displayName);
							
							mContactInfo.setText(displayName);
						}
						
						final String phoneNumber = mSIPClient.getContact(state.remoteURI);
						mDialInfo.setText(phoneNumber);
					}
					
					NVSIPCall currentCall = SIPService.getCurrentCall();
					
					// Video and blind transfer are offered only when both the preference allows
					// them and the current call reports the capability.
					boolean hasVideo = false, canBlindTransfer = false;
					
					if (currentCall != null)
					{
						if (mVideoEnabled)
							hasVideo = currentCall.remoteHasVideoCapability();
						
						if (mCanTransfer)
							canBlindTransfer = currentCall.canBeBlindTransferred();
					}
				
					// These visibilities are recomputed on each connect, so a preference change
					// shows up on the next connected call.
					mHoldCallButton.setVisibility( mCanHold ? View.VISIBLE : View.GONE );
					
					mVideoStreamSwitch.setVisibility( hasVideo ? View.VISIBLE : View.GONE );
						
	
					// Only if remote party supports it we want to activate blind transfer
					mCallTransferButton.setVisibility(canBlindTransfer ? View.VISIBLE : View.GONE);
					
					mCallActions.setVisibility(View.VISIBLE);
					
					break;
				}
				case CALL_RINGING:
				{
					mStatusInfo.setText(R.string.sip_ringing);
					mAcceptIncoming.setVisibility(View.VISIBLE);
					
					mCallActive = true;
					
					// The null check keeps an outgoing record created by startCall; only when none
					// exists is this treated as an incoming unanswered call.
					if (mCurrentCallRecord == null)
					{
						mCurrentCallRecord = new Call(state.remoteContact);

						mCurrentCallRecord.setCallStatus(Call.CallStatus.NV_CALL_INCOMING_UNANSWERED);
					}
					
					if (!state.remoteURI.isEmpty())
					{
						String displayName = SIPService.getDisplayNameFromUri(state.remoteURI);
						

						// An empty display name falls back to showing the raw remote URI as the
						// contact text.
						if (!displayName.isEmpty())
						{
							mContactInfo.setText(displayName);
							
							if (mCurrentCallRecord != null)
								mCurrentCallRecord.setDisplayName(displayName);
						}
						else
							mContactInfo.setText(state.remoteURI);
					}

					// An empty remote contact leaves whatever number is already in the field.
					if (!state.remoteContact.isEmpty())
						mDialInfo.setText(state.remoteContact);					
					
					break;
				}
				}
					
				// Runs for every state, including unhandled ones, so the button look and panels
				// always follow mCallActive.
				updateGUI();
			}
		});
	}
	
	/**
	 * Applies the layout that follows from mCallActive alone, while onCallStateChanged and the
	 * video callbacks set the per-call details. The idle branch clears the number and name, so
	 * callers that want to keep text must write it afterwards.
	 */
	private void updateGUI() 
	{
		if (mCallActive) 
		{
			mCallButton.setImageResource(R.drawable.ic_action_end_call);
			mCallButton.setBackgroundResource(R.drawable.btn_back_red);
			
			// INVISIBLE keeps the dialer's space during audio calls so the layout does not shift;
			// during video it is GONE to give the picture that space.
			if (mVideoContainer.getVisibility() == View.GONE)
				mDialer.setVisibility(View.INVISIBLE);
			else
				mDialer.setVisibility(View.GONE);
			
			mBackSpaceButton.setVisibility(View.GONE);
		} 
		else 
		{
			mCallButton.setImageResource(R.drawable.ic_action_call);
			mCallButton.setBackgroundResource(R.drawable.btn_back_green);
			
			mDialInfo.setText("");
			mContactInfo.setText("");

			mContactInfo.setVisibility(View.VISIBLE);
			mStatusInfo.setVisibility(View.VISIBLE);
			mDialInfo.setVisibility(View.VISIBLE);

			mDialer.setVisibility(View.VISIBLE);

			
			mAcceptIncoming.setVisibility(View.GONE);

			mCallActions.setVisibility(View.GONE);
			
			// Reset hold icon
			mCallOnHold = false;
			mHoldCallButton.setImageResource(R.drawable.ic_action_pause);
			mHoldCallButton.setBackgroundResource(R.drawable.btn_default_normal);
			
			mSwitchCamera.setVisibility(View.GONE);
			mVideoStreamSwitch.setBackgroundResource(R.drawable.btn_default_normal);


			// Restores whichever input panel mDialMethod selects, along with the selection look of
			// its button.
			setDialMethod();
			
			showSystemUi();
		}
	}
	
	/**
	 * Create a new loader, to display the contacts list.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		/*
		 *  Search Criteria
		 */
		

		mSelectionArgs[0] = "%" + mSearchString + "%";
		
		// Queries contacts that have a phone number and whose display name contains the search
		// text; typing ann gives the argument %ann%.
		return new CursorLoader(this,
									ContactsContract.Contacts.CONTENT_URI,         // the content URI for the contacts provider
									PROJECTION,                            // the columns to retrieve from the loader
									SELECTION,                             // the UI filter criteria
									mSelectionArgs,
									null);                                 // an unneeded sort order argument
	}

	/**
	 * Handles the data once Loading has been finished.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The old cursor is handed back instead of closed, because the loader that produced it
		// owns and closes it.
		mCursorAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference when the loader's cursor is about to be closed.
		mCursorAdapter.swapCursor(null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{    
		// The name and id are read on the UI thread before the thread starts, because the
		// adapter's cursor can be swapped by a new search.
		Cursor cursor = ((CursorAdapter)parent.getAdapter()).getCursor();
		cursor.moveToPosition(position);
		final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
		final String contactId = cursor.getString(CONTACT_ID_INDEX);
		// The phone lookup runs off the UI thread and takes the first mobile number only; a
		// contact without a mobile number leaves the fields unchanged.
		new Thread() 
		{
			public void run() 
			{
			    Cursor phones = getContentResolver().query(
			                 Phone.CONTENT_URI, 
				                 new String[]{Phone.NUMBER},
				                 Phone.CONTACT_ID +" = "+contactId+" AND "+Phone.TYPE+ " = " + Phone.TYPE_MOBILE, 
				                 null, 
				                 null);

				if (phones.moveToFirst()) {
				    final String contactNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
	
				    if (!contactNumber.isEmpty())
				    	runOnUiThread(new Runnable() {
				    		
							@Override
							public void run() {
								mDialInfo.setText(contactNumber);
								mContactInfo.setText(name);
							}
						});
				}
				phones.close();
			}
		}.start();
	}

	
	/**
	 * Exactly one of the three panels is visible and its button highlighted; backspace is shown
	 * only with the keypad.
	 */
	private void setDialMethod()
	{

		switch (mDialMethod)
		{
		case DIAL_PAD:
			mDialMethodDialPad.setBackgroundResource(R.drawable.btn_default_selected);
	    	mDialMethodContacts.setBackgroundResource(R.drawable.btn_default_normal);
	    	mCallHistoryButton.setBackgroundResource(R.drawable.btn_default_normal);
	    	
	    	mDialPad.setVisibility(View.VISIBLE);
	    	mContactSelection.setVisibility(View.GONE);
	    	mBackSpaceButton.setVisibility(View.VISIBLE);
	    	
	    	mCallHistoryLayout.setVisibility(View.GONE);
			break;
			
		case DIAL_PHONE_CONTACT:
			mDialMethodDialPad.setBackgroundResource(R.drawable.btn_default_normal);
	    	mDialMethodContacts.setBackgroundResource(R.drawable.btn_default_selected);
	    	mCallHistoryButton.setBackgroundResource(R.drawable.btn_default_normal);
	    	
	    	
	    	mDialPad.setVisibility(View.GONE);
	    	mContactSelection.setVisibility(View.VISIBLE);
	    	mBackSpaceButton.setVisibility(View.GONE);
	    	
	    	mCallHistoryLayout.setVisibility(View.GONE);
			break;
			
		case SHOW_CALL_LOGS:
			mDialMethodDialPad.setBackgroundResource(R.drawable.btn_default_normal);
	    	mDialMethodContacts.setBackgroundResource(R.drawable.btn_default_normal);
	    	mCallHistoryButton.setBackgroundResource(R.drawable.btn_default_selected);
	    	
			
			mDialPad.setVisibility(View.GONE);
			mContactSelection.setVisibility(View.GONE);
			mBackSpaceButton.setVisibility(View.GONE);
	    	
	    	mCallHistoryLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	

	/*
	 * Lets the proximity sensor switch the screen off during a call.
	 */
	private void acquireProximityLock()
	{
		// The isHeld check matters because wake locks are reference counted by default, so a
		// second acquire would need a second release.
		if (mProximityScreenLock != null && !mProximityScreenLock.isHeld())
		{
			mProximityScreenLock.acquire();
			Log.d("MCALL", "Proximitylock acquired");
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void releaseProximityLock()
	{
		if (mProximityScreenLock != null && mProximityScreenLock.isHeld())
		{
            // With this flag the screen stays off until the nearby object moves away, instead of
            // turning on at once.
            mProximityScreenLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);     // API >= 21
            
            Log.d("MCALL", "Proximitylock released");
		}
	}
	
	@Override
	public void setupVideoSurface() 
	{
		// Runs on the calling thread before the UI work is posted, so video calls do not keep the
		// proximity screen-off.
		releaseProximityLock(); // We have a video call and we want to switch off the proximity sensor 
		
		CallActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (mHasSeveralCams)
					mSwitchCamera.setVisibility(View.VISIBLE);

				mVideoStreamSwitch.setBackgroundResource(R.drawable.btn_default_selected);
				
				mDialer.setVisibility(View.GONE);
				
				mSurfaceIncomingVideo.setVisibility(View.VISIBLE);
				mVideoContainer.setVisibility(View.VISIBLE);
				
				mDTMFButton.setVisibility(View.GONE);
				mCallTransferButton.setVisibility(View.GONE);
				mHoldCallButton.setVisibility(View.GONE);
				
				// Attaches the now visible incoming surface to the call's video window;
				// surfaceChanged attaches it again whenever the surface changes.
				updateVideoWindow(mSurfaceIncomingVideo.getHolder());

				AspectFrameLayout layout = (AspectFrameLayout) 
				findViewById(R.id.innerVideoContainer);

				// The inner container takes the remote video's aspect ratio so the picture is not
				// stretched.
				layout.setAspectRatio(SIPService.getCurrentCall().getVideoAspectRatio());
			}
		});
	}
	
	@Override
	public void destroyVideoSurface()
	{
		
		CallActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialogShowVideo != null && mDialogShowVideo.isShowing())
					mDialogShowVideo.dismiss();
				mSwitchCamera.setVisibility(View.GONE);
				
				mVideoStreamSwitch.setBackgroundResource(R.drawable.btn_default_normal);
				
				mSurfaceIncomingVideo.setVisibility(View.GONE);
				mVideoContainer.setVisibility(View.GONE);
				// INVISIBLE returns to the audio call layout, where the dialer keeps its space.
				mDialer.setVisibility(View.INVISIBLE);
				
				showSystemUi();
			}
		});
	}
	
	/**
	 * Points the call's video window at the given surface, or detaches it when the holder is null;
	 * nothing happens without a call or video window. Failures are logged, not thrown.
	 */
	private void updateVideoWindow(SurfaceHolder surfaceHolder)
	{
		if (SIPService.getCurrentCall() != null && SIPService.getCurrentCall().getVideoWindow() != null)
		{
			VideoWindowHandle vwh = new VideoWindowHandle();

			if (surfaceHolder == null)
				vwh.getHandle().setWindow(null);
			else
				vwh.getHandle().setWindow(surfaceHolder.getSurface());

			try {
				SIPService.getCurrentCall().getVideoWindow().setWindow(vwh);
			} catch (Exception e) {
				Log.e("MCALL", "Can't attach video window: " + e.getMessage());
				
			}
		}
	}
	
	/**
	 * @brief Setup Video Preview initially based on whether the video preview is currently activated
	 * 
	 * @param previewView
	 * @param buttonPreviewShow
	 */
	public void setupVideoPreview(SurfaceView previewView, Button buttonPreviewShow) {
		
		// The preview view and the button label both come from the one static flag, so they always
		// agree.
		previewView.setVisibility(previewHandler.videoPreviewActive ? View.VISIBLE : View.GONE);
		buttonPreviewShow.setText(previewHandler.videoPreviewActive ? R.string.hide_preview : R.string.show_preview);
	}
	
	/**
	 * @brief Show/Hide Preview Window.
	 */
	public void showPreview(View v) 
	{
		final SurfaceView previewView = (SurfaceView) findViewById(R.id.surfacePreviewCapture);
		final Button buttonPreviewShow = (Button) findViewById(R.id.buttonShowPreview);
		
		// The View argument is not used; termination calls this with null to switch the preview
		// off.
		previewHandler.videoPreviewActive = !previewHandler.videoPreviewActive;
		
		setupVideoPreview(previewView, buttonPreviewShow);

		// The preview handler gets the holder again after each toggle so it can start or stop the
		// preview on that surface.
		previewHandler.updateVideoPreview(previewView.getHolder());
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The window is attached here rather than in surfaceCreated, since surfaceChanged always
		// follows creation and also covers size changes.
		updateVideoWindow(holder);
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The video window is detached before the surface goes away, so it never points at a dead
		// surface.
		updateVideoWindow(null);
	}
	
	
	// DTMF 0 - 9 keys are from KeyEvent.KEYCODE_0 to KEYCODE_9
	// KEYCODE_STAR corresponds to the "*" key and KEYCODE_POUND corresponds to the "#" key.
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		
		// During a call only the volume keys are taken, to change the media volume; digits typed
		// on hardware keys are neither sent as DTMF nor entered, and fall to the default handling.
		if (mCallActive)
		{
			switch (keyCode) 
			{
		    case KeyEvent.KEYCODE_VOLUME_UP:  
		    	mSIPClient.increaseMediaVolume();

		        return true;

		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		    	mSIPClient.decreaseMediaVolume();

		    	return true;
		    }
		}
		else
		{
			// Numeric Keys
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			{
				// Key codes 0 to 9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
				final int num = keyCode - KeyEvent.KEYCODE_0;
				
				enterNumber(String.valueOf(num));
				
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_STAR) // '*'  
			{
				enterNumber("*"); 
			    
			    return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_POUND) // '#'
			{
			    enterNumber("#");
			    
			    return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_CALL)
			{
				// Behaves like the call button when idle: registration check, number check, then
				// dial.
				if (canStartCalling()) {
					final String number = getDialedNumberValidated();
					
					if (number != null) {
						
						startCall(number);
					}
				}
				
			    return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("InlinedApi")
	private void hideSystemUi() {

		// The system clears these flags on the next user touch, which fires the visibility
		// listener set in onCreate.
		mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

	}
	


	private void showSystemUi() {

		mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	@Override
	public void askPermissionToTransferVideo() 
	{

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				// Only one dialog is shown at a time; a repeated request while one is open is
				// ignored.
				if (mDialogShowVideo != null && mDialogShowVideo.isShowing())
					return;
				
				
				mDialogShowVideo = new ADialog(CallActivity.this);
				
				mDialogShowVideo.setTitle(getString(R.string.send_video_dialog_title));
				mDialogShowVideo.setMessage(getString(R.string.send_video_dialog_details));
				
				mDialogShowVideo.setType(ADialog.Type.question);
				
				mDialogShowVideo.setIcon(R.drawable.ic_action_video);

				mDialogShowVideo.setButton(getString(R.string.dialog_btn_ok), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only the OK button starts sending local video; cancel just closes the
						// dialog.
						SIPService.getCurrentCall().startVideoTransmission();
						
						mDialogShowVideo.dismiss();
					}
				});
				
				mDialogShowVideo.setButton2(getString(R.string.dialog_btn_cancle), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						mDialogShowVideo.dismiss();
					}
				});
				
				mDialogShowVideo.show();
				
			}
		});
	}
	
	private void startCallTimer()
	{
		// Guards against a second timer; the field is reset to null on termination and in
		// onDestroy.
		if (mCallDurationTimer != null)
			return;
		
		mCallDurationTimer = new Timer();
		
		mStatusInfo.setText(R.string.sip_connected);
		
		// Fires at once and then every 1000 ms on the Timer's own thread, so each tick posts its
		// view update to the UI thread.
		mCallDurationTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				

				CallActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{
						try 
						{
							String callerLabel = "";

							// Remote hold takes precedence over DTMF mode, which takes precedence
							// over the connected label; the time is appended after two spaces.
							if (mCallRemoteHold) {
								callerLabel += getString(R.string.sip_onhold);
							} else if (mSendingDTMF) {
								callerLabel += getString(R.string.settings_sip_dtmf);
							} else {
								callerLabel += getString(R.string.sip_connected);
							}

							callerLabel += "  ";

							NVSIPCall currentCall = SIPService.getCurrentCall();

							if (currentCall != null) {
								// The duration is read from the call's own connect time each tick
								// instead of being counted here, so skipped ticks do not make it
								// drift.
								mCallDuration = currentCall.getInfo().getConnectDuration().getSec();

								String callDuration = ch.newvoice.mobicall.util.StringUtils.secondsToTimeString(mCallDuration);
								mStatusInfo.setText(callerLabel + callDuration);
							}

						} catch (Exception e) {
							// Any failure is only logged, and the timer keeps running for the next
							// tick.
							e.printStackTrace();
							e.printStackTrace(Log.out);
						}
					}
				});
				
				
			}
		}, 0, 1000);
	}


	@Override
	public void onCallHoldChanged(boolean holdState) 
	{
		// Only the flag is set; the status label shows the change at the next timer tick, within
		// about a second.
		mCallRemoteHold = holdState;
		
		Log.d("MCALL", "Call is " + (mCallRemoteHold ? "on " : "un") + "hold");
	}
	
	@Override
	public void onPresenceEnabledChange(boolean enabled)
	{ 
		// Called when presence is turned on or off, overriding the usePUBLISH setting read in
		// init.
		mStatusSpinner.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}


	private void startCall(String number) 
	{
		// The status shows ringing at once; CALL_CONNECTED later replaces it with the timer's
		// text.
		mStatusInfo.setText(R.string.sip_ringing);
		mSIPClient.dialNumber(number);
		
		acquireProximityLock();
		
		// The record takes its name from the contact field, which a contact pick or history entry
		// may have filled.
		mCurrentCallRecord = new Call(number);
		
		String contactName = mContactInfo.getText().toString();
		
		if (!contactName.isEmpty())
			mCurrentCallRecord.setDisplayName(contactName);
		
		mCurrentCallRecord.setCallStatus(Call.CallStatus.NV_CALL_OUTGOING_UNANSWERED);
		
		// mCallActive is set before updateGUI so that its active branch runs and the number and
		// name are kept.
		mCallActive = true;
		updateGUI();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// A configuration change can rotate the display, so the camera orientation is applied
		// again.
		adjustCameraOrientation();
		
	}
	

	@SuppressWarnings("deprecation")
	private void adjustCameraOrientation() 
	{
		WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		pjmedia_orient pjOrientationCam1, pjOrientationCam2;
		
		// Maps the display rotation to the orientation sent for both cameras; for example
		// ROTATION_0 gives 270 degrees and ROTATION_90 the natural orientation.
		switch (windowManager.getDefaultDisplay().getRotation()) 
	    {
        case Surface.ROTATION_0:
	    {
	    	pjOrientationCam1 = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG; 
	    	pjOrientationCam2 = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;
	    	
	        break;
	    }
        case Surface.ROTATION_90:
        {
        	pjOrientationCam1 = pjmedia_orient.PJMEDIA_ORIENT_NATURAL;
        	pjOrientationCam2 = pjmedia_orient.PJMEDIA_ORIENT_NATURAL;
    		break;
        }
        case Surface.ROTATION_180:
        {
        	pjOrientationCam1 = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG;
        	pjOrientationCam2 = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG;
    		break;
        }
        case Surface.ROTATION_270:
        {
        	pjOrientationCam1 = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG;
        	pjOrientationCam2 = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG;
    		break;
        }
	    default:
        {
        	pjOrientationCam1 = pjmedia_orient.PJMEDIA_ORIENT_UNKNOWN;
        	pjOrientationCam2 = pjmedia_orient.PJMEDIA_ORIENT_UNKNOWN;
            break;
        }
         
		}
		
		// TODO Add List of all cameras and ids here as loop until no more cameras
		mSIPClient.setCameraRotation(1, pjOrientationCam1);
		// Camera ids 1 and 2 are always set to the same orientation.
		mSIPClient.setCameraRotation(2, pjOrientationCam2);
	}
	
	private void videoAdjustSizes() 
	{

		// Full screen hides the info fields, call actions, dialer, bottom buttons and system bars;
		// leaving it restores them all except the dialer, which the video layout keeps gone.
		if (mVideoIsFullScreen) 
		{
			mContactInfo.setVisibility(View.GONE);
			mDialInfo.setVisibility(View.GONE);
			mStatusInfo.setVisibility(View.GONE);

			
			mContactInfo.setVisibility(View.GONE);
			mCallActions.setVisibility(View.GONE);

			mDialer.setVisibility(View.GONE);
			
			hideSystemUi();
			
			mBottomButtons.setVisibility(View.GONE);

		} 
		else 
		{
			mContactInfo.setVisibility(View.VISIBLE);
			mDialInfo.setVisibility(View.VISIBLE);
			mStatusInfo.setVisibility(View.VISIBLE);

			mContactInfo.setVisibility(View.VISIBLE);
			mCallActions.setVisibility(View.VISIBLE);
			
			showSystemUi();

			mBottomButtons.setVisibility(View.VISIBLE);

		}

	}
	
	
	/**
	 * Toggles DTMF mode. If the call is on hold it is taken off hold first; for example, pressing
	 * DTMF during hold first unholds and then shows the keypad. Each toggle turns the other off
	 * only when it is on, so the two never call each other back and forth.
	 */
	private void dtmfOptionSwitch()
	{
		// If call is hold we can't send dtmf now
		if (mCallOnHold)
			holdCallOptionSwitch();

		mSendingDTMF = !mSendingDTMF;

		Log.d("MCALL", "Send DTMF " + mSendingDTMF);
		
		// In DTMF mode the dial method selector is hidden, so keypad presses go through
		// enterNumber as tones.
		if (mSendingDTMF){
			
			mDTMFButton.setBackgroundResource(R.drawable.btn_default_selected);
			mDialMethodLayout.setVisibility(View.GONE);
			mDialer.setVisibility(View.VISIBLE);
			
		} else {
			mDTMFButton.setBackgroundResource(R.drawable.btn_default_normal);
			mDialMethodLayout.setVisibility(View.VISIBLE);
			
			// INVISIBLE keeps the dialer's space, which matches the audio call layout from
			// updateGUI.
			mDialer.setVisibility(View.INVISIBLE);
		}
	}

	private void holdCallOptionSwitch()
	{
		// Leaves DTMF mode before holding, because tones cannot be sent on a held call.
		if (mSendingDTMF)
			dtmfOptionSwitch();

		mCallOnHold = !mCallOnHold;
		
		Log.d("MCALL", "Call hold " + mCallOnHold);
		
		// The service is told to hold or unhold first, then the button shows play while held and
		// pause otherwise.
		if (mCallOnHold) 
		{
			mSIPClient.holdCall();
			
			mHoldCallButton.setImageResource(R.drawable.ic_action_play);
			mHoldCallButton.setBackgroundResource(R.drawable.btn_default_selected);
		} 
		else 
		{
			mSIPClient.unHoldCall();

			mHoldCallButton.setImageResource(R.drawable.ic_action_pause);
			mHoldCallButton.setBackgroundResource(R.drawable.btn_default_normal);
		}
	}

	private boolean canStartCalling() {
		// Shows the reason as a toast and returns false, and the caller then does not dial; SIP
		// availability is checked before registration.
		if (!mSIPClient.isSIPAvailable()) {
			Toast.makeText(this, R.string.sip_disabled, Toast.LENGTH_LONG).show();
			return false;
		} else if (!mSIPClient.isRegistered()) {
			Toast.makeText(this, R.string.sip_register_fail, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null for an empty number and for the user's own extension, with a toast in that
	 * case; any other text is returned unchanged.
	 */
	private String getDialedNumberValidated()
	{
		final String number = mDialInfo.getText().toString();
		
		// TODO Add Check for valid number
		if (number.isEmpty())
			return null;
		else if (number.equals(mSIPClient.getExtension())) {
			Toast.makeText(this, R.string.no_call_yourself, Toast.LENGTH_LONG).show();
			return null;
		}
		
		return number;
	}

	@Override
	public void onRemoteURITransfered(final String uri) 
	{
		// The other party was transferred and given the input uri
		
		CallActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// Without a display name in the URI, a placeholder label is shown instead of a
				// name.
				final String label = SIPService.getDisplayNameFromUri(uri);
				
				String contactInfo = "";
				
				if (label.isEmpty())
					contactInfo += getString(R.string.sip_transferred_to);
				else
					contactInfo = label;

				// The number field is filled from the service's contact lookup of the transfer
				// target's URI.
				String phoneNumberFound = mSIPClient.getContact(uri);
				
				mContactInfo.setText(contactInfo);
				mDialInfo.setText(phoneNumberFound);					
			}
		});
	}
	
	private void enterNumber(String value)
	{
		// While a call is active but not in transfer mode, digits are sent straight to the call as
		// DTMF and never shown in the number field.
		if (mCallActive)
		{
			// In transfer mode the digits form the target number, otherwise they are sent as DTMF
			if (mCallInTransfer)
				mDialInfo.append(value);
			else
				mSIPClient.sendDTMFString(value);
		}
		else
		{
			// When idle, typing a digit clears the contact name, since the number no longer
			// matches a picked contact.
			mDialInfo.append(value);
			mContactInfo.setText("");
		}
	}
}
