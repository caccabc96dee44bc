/*
 * Main screen of the app: it lists alarms, tasks and messages through MainRecordsListAdapter,
 * switches that list between the root view and the escalations of one record, and hosts the drawer
 * menu built once MobiService is bound. onCreate runs init and the permission prompts, onResume
 * binds the service and registers the broadcast receiver and NFC dispatch, and onPause undoes
 * both. Alarms and tasks are picked from the launch menu or from hardware keys, confirmed or
 * edited in dialogs, and sent as XML when a server speaks protocol 3.0 or newer, otherwise over
 * HTTP. Results come back as handler messages in handleMessage. The camera-key picture flow,
 * onActivityResult and the launch dialogs share m_pictureLaunch and m_lastAttachmentImageFile, and
 * the static FIRST_REQUEST links reconnecting to the first launch list shown.
 */
package at.newvoice.mobicall.ui.records;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.MobicallAccessibilityService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.PermissionsOwner;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.alarmLaunching.IAlarmLaunchingListener;
import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;
import at.newvoice.mobicall.data.presence.LegacyPresenceStatus;
import at.newvoice.mobicall.data.presence.PresenceOwner;
import at.newvoice.mobicall.data.records.IRecordsListener;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.LaunchAlertDialog;
import at.newvoice.mobicall.dialogs.LaunchDialog;
import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.locationPolling.LocationPollingCommand;
import at.newvoice.mobicall.locationPolling.LocationPollingService;
import at.newvoice.mobicall.net.HttpCalls;
import at.newvoice.mobicall.nfc.NdefReaderTask;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGSendAlarm;
import at.newvoice.mobicall.records.MSGSendTask;
import at.newvoice.mobicall.settings.SettingsActivity;
import at.newvoice.mobicall.ui.FullScreenActivity;
import at.newvoice.mobicall.ui.OpenTasksActivity;
import at.newvoice.mobicall.ui.PopUpActivity;
import at.newvoice.mobicall.ui.details.DetailActivity;
import at.newvoice.mobicall.ui.details.DetailFragment;
import at.newvoice.mobicall.ui.welcome.SettingsChooserActivity;

import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.bleButton.BleButtonService;
import ch.newvoice.mobicall.camera.CameraHandler;
import ch.newvoice.mobicall.fcm.FcmMessagingService;
import ch.newvoice.mobicall.handler.AboutDialogHandler;
import ch.newvoice.mobicall.handler.RequestHandler;
import ch.newvoice.mobicall.handler.WiFiDisabledPopup;
import ch.newvoice.mobicall.interfaces.RecordsActivityInterface;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.menuhandler.DrawerMenu;
import ch.newvoice.mobicall.pathFinding.PathFindingPureFragment;
import ch.newvoice.mobicall.settings.ClientIdDialog;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.AutoResizeTextView;
import ch.newvoice.mobicall.util.BluetoothUtils;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.NfcUtils;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.util.ViewUtils;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

import io.flic.lib.FlicAppNotInstalledException;
import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;

/**
 * The main Activity of Mobicall, displaying received alarms.
 *
 * This activity has two UI modes:
 *
 * The root mode, displaying all alarms, tasks and messages,
 * and
 * The escalation mode, highlighting the active alarms' escalations.
 */
public class RecordsActivity extends FullScreenActivity
		implements RecordsActivityInterface, PopupMenu.OnMenuItemClickListener, IRecordsListener, IAlarmLaunchingListener {

	/**
	 * Extra that is passed inside of the {@link #getIntent()} to remove all unread
	 * alarms and open the root mode.
	 */
	public static final String ACKNOWLEDGE_ALL_ALARMS = "acknowledgeAllAlarms";

	/**
	 * Default alert server port, used by init when the ebAlertServerPort preference is unset.
	 */
	public final static String ALERT_SERVER_PORT = "5521";

	/**
	 * Handler message codes; handleMessage reacts to the RECEIVED and FAILED codes of alert, task
	 * and TAE requests and to CAMERAREQUEST_RECEIVED.
	 */
	public final static int ALERTREQUEST_FAILED = 101;
	public final static int ALERTREQUEST_DONE = 102;
	public final static int ALERTREQUEST_RECEIVED = 103;

	public final static int TASKREQUEST_DONE = 109;
	public final static int TASKREQUEST_FAILED = 110;
	public final static int TASKREQUEST_RECEIVED = 111;

	public final static int CAMERAREQUEST_DONE = 112;
	public final static int CAMERAREQUEST_FAILED = 113;
	public final static int CAMERAREQUEST_RECEIVED = 114;

	public final static int TAEREQUEST_DONE = 115;
	public final static int TAEREQUEST_FAILED = 116;
	public final static int TAEREQUEST_RECEIVED = 117;
	public final static int TAEREQUEST_SENT = 118;
	public final static int TAEREQUEST_SENDERROR = 119;

	/**
	 * Separates menu levels inside a launch key; launchTask(Launch,int) uses the text after the
	 * last separator as the subject.
	 */
	public final static String SUB_MENU_DIVIDER = "=>";

	public final static int PICK_CONTACT = 1;

	public static final String MIME_TEXT_PLAIN = "text/plain";

	/**
	 * Broadcast action that makes the receiver show the configuration dialog with the device MAC
	 * address.
	 */
	public static final String CONFIGURATION_READY = "NV_CONFIGURATION_READY";

	/**
	 * Preference key holding the state of the show-only-unread switch; written on every toggle and
	 * read back in onResume.
	 */
	private static final String SHOW_UNREAD_ALARMS_KEY = "showOnlyUnreadAlarms";

	/**
	 * Static, so every instance shares it: while true, requestLaunch only stores the type in
	 * FIRST_REQ_TYPE, and the next ALERTREQUEST_RECEIVED opens the dialog for that type and clears
	 * the flag. -1 means no type was stored.
	 */
	public static boolean FIRST_REQUEST = false;
	public static int FIRST_REQ_TYPE = -1;

	/**
	 * Raw key codes that onKeyDown always tracks and that parseKey maps to the emergency and PTT
	 * preference pairs.
	 */
	private static final int TOUGHSHIELD_EMERGENCY_BUTTON = 112;
	private static final int TOUGHSHIELD_PTT_BUTTON = 113;

	/**
	 * Read only by the cancel button of the alarm dialog: when true, cancel clears it instead of
	 * reopening the launch menu.
	 */
	private static boolean m_bHardwareKey = false;
	/**
	 * Static, so it outlives one instance; in HBA mode onResume opens OpenTasksActivity while it
	 * is true and clears it, and onStop sets it again.
	 */
	private static boolean showOpenTaskList = true;

	/**
	 * Set by the drawer open and close callbacks; drives the menu icon animation and
	 * openCloseDrawer.
	 */
	private boolean isDrawerOpened;

	private ImageView mBluetoothIconIv = null;
	private ImageView mWiFiWarningIv = null;

	private NotificationManager m_notificationManager;

	/**
	 * True from doBindService until doUnbindService; stops a second unbind and gates the connect
	 * menu item.
	 */
	private boolean m_IsBound;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the
	 * first binding completes.
	 */
	private MobiService m_mobiService;
	private NApplication m_application;
	private SharedPreferences m_sharedPreferences;

	private Drawable m_sortedDown;
	private Drawable m_sortedUp;
	/**
	 * Current sort direction; true shows the up arrow.
	 */
	private boolean m_sortedUP = false;

	private RecyclerView m_mainListView;
	private LinearLayout m_layoutSort;
	private ImageView m_ivSortOpener;
	private Button m_sortType;
	private Button m_sortSubject;
	private Button m_sortReceived;
	/**
	 * INITIAL means no column was chosen yet, so the first click on any column goes through
	 * setActiveSort.
	 */
	private MainListSorting m_sortedValue = MainListSorting.INITIAL;
	/**
	 * Kept so updateConnection can switch its title and icon between connect and disconnect.
	 */
	private MenuItem m_menuItemConnect;
	/**
	 * Records whether a camera-key picture flow is for an alarm or a task, so onActivityResult
	 * knows which launch list to reopen; reset to NO_PICTURE after sending.
	 */
	LaunchWithPicture m_pictureLaunch = LaunchWithPicture.NO_PICTURE;
	/**
	 * Picture to attach: set to a new output file before the photo menu opens, replaced by the
	 * gallery Uri in onActivityResult, and cleared when a launch starts without a picture flow.
	 */
	private Uri m_lastAttachmentImageFile = null;

	private final DetailFragment m_detailFragment = null;
	private final SIPService m_SIPclient = SIPService.getInstance();

	private RelativeLayout m_layoutNoRecords = null;

	private String m_clientID;
	private boolean m_bSIPenabled;

	private boolean m_bUseSIP = false;
	/**
	 * Set by launchAlarmForCamera so that result 104 skips its toast once; result 105 clears it
	 * and closes the waiting dialog.
	 */
	private boolean m_bSendSilentAlarm = false;
	/**
	 * Long-press state shared by onKeyDown and parseKey: set from the repeat count while the key
	 * is held, read when it is released.
	 */
	private boolean m_bKeyLongPress = false;
	private String m_serverAddress;
	private String m_serverPort;
	private String m_alertServerAddress;
	private Vibrator m_vibrator;
	private CameraHandler m_CamHandler = null;
	private Switch readUnreadSwitch;

	/**
	 * Dialog used to edit and launch tasks, and to edit alarms before launching them.
	 */
	private LaunchDialog m_launchDialog;

	/**
	 * True only between onCreate and the first onResume, so that onResume skips init, which
	 * onCreate already ran.
	 */
	private boolean m_bFirstRun = false;
	private boolean m_IsTracing = false;

	/**
	 * Built in onServiceConnected, so it stays null until MobiService has been bound once.
	 */
	private DrawerMenu m_menuMore = null;
	private DrawerLayout mDrawer = null;
	private ListView mMenuList = null;
	private boolean mFlicButtonGrabbed = false;

	// New ActionBar Components
	private MaterialMenuView mMaterialMenu = null;
	private AutoResizeTextView mHeaderTitle = null;

	private ClientIdDialog mClientIdDialog = null;
	
	/**
	 * NFC stuff
	 */
	private NfcAdapter mNfcAdapter;
	private ADialog mNFCEnableDialog;
	/**
	 * NDEF text read while not connected, sent by updateConnection(true); only the latest tag is
	 * kept.
	 */
	private String mPendingNFCData;

	/**
	 * Registered in onResume and unregistered in onPause, so it only runs while the activity is in
	 * front.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action == null) {
				return;
			}
			switch (action) {
				case CONFIGURATION_READY:
					showConfigurationDialog();
					break;
				case "ACTION_SEND_UPDATES_TO_SERVER":
					// Nothing starts when the outgoing queue is empty or no service is bound.
					if (NApplication.OUTGOING_Q.size() > 0) {
						if (m_mobiService != null) {
							m_mobiService.startOutgoingProcess();
						}
					}
					break;
				// Both actions show the connected status icon, reload the drawer menu and set its
				// adapter on the list again.
				case "ACTION_UPDATE_CONNECTION_STATUS_ICONE":
				case "at.newvoice.mobicall.INTENT_REFRESH_DRAWER_ITEMS":
					setConnectedIcon(true);
					if (m_menuMore != null) {
						m_menuMore.reloadDrawerMenu();
						mMenuList.setAdapter(m_menuMore.getMainAdapter());
					}
					break;
				// A disconnect may come from missing settings, so the settings check runs again.
				case "INTENT_ACTION_DISCONNECTED":
					showServerClientSettingsDialogsIfNecessary();
					break;
				case "at.newvoice.mobicall.INTENT_ACTION_STOP_LWP":
				case "at.newvoice.mobicall.INTENT_ACTION_START_LWP":
					if (m_menuMore != null) {
						m_menuMore.refreshMenuItems();
						mMenuList.setAdapter(m_menuMore.getMainAdapter());
					}
					break;
				case "NV_MESAGE_RECORDS_REFRESH_ESCALATIONS":
					refreshMainList();
					break;
				// Maps a permission name sent by other parts of the app to the request code and
				// text that requestPermissions also uses. Bluetooth and NFC turn the adapter on
				// instead, and do-not-disturb goes through PermissionsOwner only when
				// useDoNotDisturb allows it.
				case "at.newvoice.mobicall.INTENT_ACTION_REQUEST_PERMISSION":
					final String permission = intent.getStringExtra("at.newvoice.mobicall.INTENT_ACTION_PERMISSION_EXTRA");
					if (permission != null) {
						switch (permission) {
							case Manifest.permission.READ_PHONE_STATE:
								requestPermission(permission, R.string.permission_access_phone, 124);
								break;
							case Manifest.permission.ACCESS_FINE_LOCATION:
								requestPermission(permission, R.string.permission_access_location, 128);
								break;
							case Manifest.permission.CAMERA:
								requestPermission(permission, R.string.permission_access_camera, 126);
								break;
							case Manifest.permission.BLUETOOTH:
								BluetoothUtils.enableBluetooth(getApplicationContext());
								break;
							case Manifest.permission.NFC:
								NfcUtils.enableNfc(getApplicationContext());
								break;
							case "DO_NOT_DISTURB":
								if (shouldAskForDoNotDisturbPermission()) {
									NApplication.CONTEXT.getPermissionsOwner().showDoNotDisturbPermissionRequestDialogIfNecessary(RecordsActivity.this);
								} else {
									L.e("MCALL", "Do not disturb permission not enabled in App settings.");
								}
								break;
							case Manifest.permission.SYSTEM_ALERT_WINDOW:
								requestPermission(permission, R.string.permission_access_overlay, 130);
								break;
						}
					}
					// After every permission broadcast the drawer's features overview dialog is
					// dismissed, even for unknown names.
					if (m_menuMore != null) {
						m_menuMore.dismissFeaturesOverviewDialog();
					}
					break;
			}
		}
	};

	/**
	 * Registered from onStart to onStop; applies MDM app restrictions again whenever the system
	 * reports a change.
	 */
	private final BroadcastReceiver mRestrictionsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resolveMdmRestrictions();
		}
	};

	private final RequestHandler m_requestHandler = new RequestHandler(this);

	/**
	 * The first connection creates the drawer menu from the server values init read; every
	 * connection then registers this activity with the service and syncs the connection state.
	 */
	private final ServiceConnection m_serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			m_mobiService = ((MobiService.LocalBinder) service).getService();
			// Built only on the first connection, so rebinding in each onResume keeps the same
			// DrawerMenu.
			if (m_menuMore == null) {
				m_menuMore = new DrawerMenu(RecordsActivity.this, m_bSIPenabled, m_requestHandler,
						m_alertServerAddress, m_serverPort, m_clientID);
				mMenuList.setAdapter(m_menuMore.getMainAdapter());
				mMenuList.setOnItemClickListener(m_menuMore.getMainClickListener());
			}
			if (m_detailFragment != null) {
				m_detailFragment.setMobiService(m_mobiService);
			}
			// The service gets this activity, and the icon and menu item are synced to its current
			// connection state.
			m_mobiService.setRecordsActivity(RecordsActivity.this);
			updateConnection(m_mobiService.isConnectedToAnyServer());
		}

		// Android calls this only when the service process is lost, not on unbindService, so after
		// doUnbindService the field still holds the service.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			m_mobiService = null;
		}
	};

	/**
	 * Reloads the adapter data and switches between the list and the no-records placeholder;
	 * called for every records, alarm launching and sort change.
	 */
	private void refreshMainList() {
		if (m_mainListView == null) {
			return;
		}

		MainRecordsListAdapter adapter = (MainRecordsListAdapter) m_mainListView.getAdapter();
		adapter.refresh();

		boolean hasRecords = adapter.getItemCount() > 0;

		if (hasRecords) {
			m_ivSortOpener.setVisibility(View.VISIBLE);
			if (m_layoutNoRecords != null) {
				m_layoutNoRecords.setVisibility(View.GONE);
			}
		} else {
			m_ivSortOpener.clearAnimation();
			m_ivSortOpener.setVisibility(View.GONE);
			m_layoutSort.setVisibility(View.GONE);

			// A ViewStub can be inflated only once and is then replaced by its content, so the
			// inflated layout is cached and later only made visible.
			if (m_layoutNoRecords == null) {
				ViewStub stub = findViewById(R.id.no_records_import);
				m_layoutNoRecords = (RelativeLayout) stub.inflate();
			} else {
				m_layoutNoRecords.setVisibility(View.VISIBLE);
			}

			if (m_detailFragment != null) {
				m_detailFragment.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Routes NFC tags to the given activity while it is in front; the SINGLE_TOP PendingIntent
	 * makes the tag arrive through onNewIntent of the running instance.
	 */
	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		final Intent intent =new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Foreground dispatch needs a mutable PendingIntent so the system can add the tag extras;
		// from Android 12 the mutability flag has to be given explicitly.
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

		IntentFilter[] filters = new IntentFilter[3];
		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		filters[1] = new IntentFilter();
		filters[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		filters[1].addCategory(Intent.CATEGORY_DEFAULT);
		filters[2] = new IntentFilter();
		filters[2].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			// Only the NDEF filter is limited to plain text; handleIntent checks the MIME type
			// again.
			filters[0].addDataType(MIME_TEXT_PLAIN);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("Check your mime type.");
		}
		adapter.enableForegroundDispatch(activity, pendingIntent, filters, null);
	}

	/**
	 * Must run before the pause completes; onPause calls it whenever an adapter is held.
	 */
	public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		adapter.disableForegroundDispatch(activity);
	}

	/**
	 * Order matters: the layout is set before views are looked up, m_application before init, and
	 * init before grabFlicButton and the NFC check, because init assigns m_sharedPreferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.v("RecordsActivity onCreate!");
		super.onCreate(savedInstanceState);
		//check permissions
		if (!requestPermissions()) {
			MobicallAccessibilityService.requestRedButtonAccessibilityPermissionIfNecessary(this);
		}
		FcmMessagingService.refreshAndSendToken();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTitle(getString(R.string.app_title));
		setContentView(R.layout.records_activity);

		// Set up all new layouts
		mDrawer = findViewById(R.id.drawer_layout);
		mMenuList = findViewById(R.id.sliding_menu_list);
		mMaterialMenu = findViewById(R.id.btn_drawer_open);
		mMaterialMenu.setVisibility(View.VISIBLE);
		mHeaderTitle = findViewById(R.id.tv_title);

		mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				if (isDrawerOpened) {
					mMaterialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
				} else {
					mMaterialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
				}
			}

			@Override
			public void onDrawerSlide(View view, float v) {
				// While the drawer is open the offset runs from 1 down to 0 as it closes, so 2 - v
				// runs from 1 up to 2; e.g. v = 0.25 gives 1.75.
				float v2 = isDrawerOpened ? 2 - v : v;
				mMaterialMenu.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW, v2);
			}

			@Override
			public void onDrawerOpened(View view) {
				isDrawerOpened = true;
			}

			@Override
			public void onDrawerClosed(View view) {
				isDrawerOpened = false;
			}
		});

		findViewById(R.id.btn_menu_open).setVisibility(View.VISIBLE);

		// sorting handling
		m_layoutSort = findViewById(R.id.linearLayoutSort);
		m_ivSortOpener = findViewById(R.id.btn_toggle_sorting);
		final Animation animation = ViewUtils.setSlidingAnimation(m_layoutSort, 250);
		// The same sliding animation starts in both directions before the visibility flips.
		m_ivSortOpener.setOnClickListener(view -> {
			if (m_layoutSort.getVisibility() == View.VISIBLE) {
				m_layoutSort.startAnimation(animation);
				m_layoutSort.setVisibility(View.GONE);
			} else {
				m_layoutSort.startAnimation(animation);
				m_layoutSort.setVisibility(View.VISIBLE);
			}
		});

		m_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		m_application = (NApplication) getApplication();
		m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Restore preferences
		init();

		// Tells the first onResume that init already ran, so only the camera handler is created
		// there.
		m_bFirstRun = true;
		grabFlicButton();
		if (m_sharedPreferences.getBoolean("cbEnableNFC", false)) {
			startNFC();
		}
		
		// Handles the intent that started the activity, such as an NFC tag or FCM message.
		handleIntent(getIntent());

		askToDisableBatteryOptimizations();
		if (shouldAskForDoNotDisturbPermission()) {
			NApplication.CONTEXT.getPermissionsOwner().showDoNotDisturbPermissionRequestDialogIfNecessary(this);
		} else {
			L.e("MCALL", "Do not disturb permission not enabled in App settings.");
		}
		addPathFindingFragment();
	}

	/**
	 * Added hidden under the tag "pathFinding", which onBackPressed uses to find it again.
	 */
	private void addPathFindingFragment() {
		PathFindingPureFragment pathFindingFragment = new PathFindingPureFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.path_finding_fragment_container, pathFindingFragment, "pathFinding")
				.hide(pathFindingFragment)
				.commit();
	}

	/**
	 * Below Android 6 there are no battery optimisations, so nothing is asked.
	 */
	private void askToDisableBatteryOptimizations() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		PermissionsOwner permissionsOwner = NApplication.CONTEXT.getPermissionsOwner();
		if (!permissionsOwner.isBatteryOptimisationDeactivated()) {
			permissionsOwner.requestBatteryOptimisationDeactivation(this);
		}
	}

	/**
	 * Queues phone state, camera and overlay requests through addPermission for each one not
	 * granted yet, then returns what requestPermissionList returns. Codes 124, 126 and 130 match
	 * the permission broadcast; 124 is also handled in onRequestPermissionsResult.
	 */
	private boolean requestPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			addPermission(Manifest.permission.READ_PHONE_STATE, R.string.permission_access_phone, 124);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			addPermission(Manifest.permission.CAMERA, R.string.permission_access_camera, 126);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
			addPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.permission_access_overlay, 130);
		}
		return requestPermissionList();
	}
	
	/**
	 * A device without NFC gets a null adapter and nothing happens; with NFC present but off, a
	 * dialog offers the system NFC settings. The adapter is kept so onResume and onPause switch
	 * foreground dispatch.
	 */
	private void startNFC() {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter == null) return;
		if (!mNfcAdapter.isEnabled()) {
			mNFCEnableDialog = new ADialog(this);
			mNFCEnableDialog.setTitle(getString(R.string.nfc_enable_title));
			mNFCEnableDialog.setMessage(getString(R.string.nfc_enable_sum));
			mNFCEnableDialog.setType(ADialog.Type.question);
			mNFCEnableDialog.setIcon(R.drawable.rejected);
			mNFCEnableDialog.setButton(getString(R.string.dialog_btn_ok), (View v) -> {
				startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
				mNFCEnableDialog.dismiss();
			});
			mNFCEnableDialog.setButton2(getString(R.string.dialog_btn_cancle), (View v) -> mNFCEnableDialog.dismiss());
			mNFCEnableDialog.show();
		}
	}
	
	/**
	 * Rebuilds the list adapter, sort buttons and header icons, and reloads the server values from
	 * preferences. Runs in onCreate, on every onResume but the first, and after all records are
	 * removed; each call creates a new adapter.
	 */
	public void init() {
		m_application.loadBeaconsFile(false);
		m_sharedPreferences = NApplication.getApplicationSharedPreferences();

		mBluetoothIconIv = findViewById(R.id.bluetooth_on_off_actionbar);
		mWiFiWarningIv = findViewById(R.id.wifi_on_off_actionbar);

		// Shows the not-connected icon until the service reports its state.
		setConnectedIcon(false);

		/*
		 * UI STUFF
		 */
		// main list of the app
		m_mainListView = findViewById(R.id.recordsFragment_mainList);
		MainRecordsListAdapter mainAdapter = new MainRecordsListAdapter();
		mainAdapter.setOnRecordClickListener(this::onRecordInListClicked);
		mainAdapter.setOnRecordLongClickListener(new MainRecordLongClickListener(this));
		mainAdapter.setOnCancelAlarmClickListener(alarm -> {
			NApplication.CONTEXT.getAlarmsLauncher().cancelAlarm(alarm);
		});
		m_mainListView.setAdapter(mainAdapter);

		readUnreadSwitch = findViewById(R.id.switch_show_unread_alarms);
		readUnreadSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			m_sharedPreferences.edit().putBoolean(SHOW_UNREAD_ALARMS_KEY, isChecked).apply();
			((MainRecordsListAdapter) m_mainListView.getAdapter()).setShowUnreadRecordsOnlyOnRoot(isChecked);
			refreshMainList();
		});

		// Sorting functions
		m_sortType = findViewById(R.id.records_btn_type);
		m_sortSubject = findViewById(R.id.records_btn_subject);
		m_sortReceived = findViewById(R.id.records_btn_received);

		// sorted ascending
		m_sortedUp = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null);
		// setCompoundDrawables draws with the bounds as given, so both arrows get fixed 28 by 28
		// pixel bounds here.
		m_sortedUp.setBounds(new Rect(0, 0, 28, 28));
		// sorted descending
		m_sortedDown = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null);
		m_sortedDown.setBounds(new Rect(0, 0, 28, 28));

		m_sortType.setOnClickListener(view -> updateSortStatus(m_sortType, MainListSorting.TYPE));
		m_sortSubject.setOnClickListener(view -> updateSortStatus(m_sortSubject, MainListSorting.SUBJECT));
		m_sortReceived.setOnClickListener(view -> updateSortStatus(m_sortReceived, MainListSorting.RECEIVED));

		// Start services
		NApplication.startServices(this);

		View decorView = getWindow().getDecorView();
		decorView.invalidate();

		if (BluetoothUtils.isBluetoothEnabled()) {
			// Both calls pass true, so the icon is shown here with the on or off image.
			updateBluetoothIcon(true, BluetoothAdapter.STATE_ON);
		} else {
			updateBluetoothIcon(true, BluetoothAdapter.STATE_OFF);
		}

		// set values for menu
		m_serverAddress = m_sharedPreferences.getString("ebServerIP", "");
		m_alertServerAddress = m_sharedPreferences.getString("ebAlertServerHost", "");
		// An empty alert host falls back to the master server address, so alarms and tasks then go
		// to the master server.
		if (TextUtils.isEmpty(m_alertServerAddress)) {
			m_alertServerAddress = m_serverAddress;
		}
		// These values feed the DrawerMenu constructor and every alarm and task message built in
		// this class.
		m_serverPort = m_sharedPreferences.getString("ebAlertServerPort", ALERT_SERVER_PORT);
		m_clientID = m_sharedPreferences.getString("ebClientID", "");
		m_bSIPenabled = m_sharedPreferences.getBoolean("useSIP", false);
		if (m_menuMore != null) {
			m_menuMore.reloadDrawerMenu();
			mMenuList.setAdapter(m_menuMore.getMainAdapter());
		}

		if (m_mobiService != null) {
			updateConnection(m_mobiService.isConnectedToAnyServer());
		}
		if (Utils.areSpecialHBAFeaturesEnabled()) {
			doColoringForHBA();
		}
		mWiFiWarningIv.setOnClickListener(v -> {
			WiFiDisabledPopup wiFiPopup = new WiFiDisabledPopup(this);
			wiFiPopup.show();
			if (m_vibrator != null) {
				m_vibrator.vibrate(100);
			}
		});
		// The warning icon is shown only when the stored flag is false; a missing flag counts as
		// true and keeps it hidden.
		updateWiFiDisabledWarningIcon(m_sharedPreferences.getBoolean("MOBICALL_DISABLED_WIFI_KEY", true));
	}

	/**
	 * A record with escalations switches the list into escalation mode unless
	 * forceDetailListFragement is set; a read record, a type 4 record or any record in HBA mode
	 * opens the details; any other unread record opens the popup in a new task. Both screens get
	 * the notification ID under "MSGRESPONSE".
	 */
	private void onRecordInListClicked(MSGRecord record, boolean forceDetailListFragement) {
		L.v("Element " + record + " clicked on Main Alarm List! ShowOnlyUnreadAlarms: " + readUnreadSwitch.isChecked());

		boolean isEscalationableRecord = !forceDetailListFragement
				&& m_application.getRecordsOwner().hasEscalations(record.getJobId());

		if (isEscalationableRecord) {
			mMaterialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW);
			m_ivSortOpener.setVisibility(View.GONE);
			mHeaderTitle.setText(R.string.records_head_title_alert);
			MainRecordsListAdapter adapter = (MainRecordsListAdapter) m_mainListView.getAdapter();
			adapter.showEscalations(record);
		}

		else if (!record.isUnread() ||
				 record.getType() == 4 ||
				 Utils.areSpecialHBAFeaturesEnabled()) {
			L.v("Show details for " + record.getJobId());
			if (m_detailFragment == null) {
				Intent intent = new Intent(this, DetailActivity.class);
				intent.putExtra("MSGRESPONSE", record.getNotificationID());
				startActivity(intent);
			} else {
				// details already opened, just change data
				m_detailFragment.initValues();
				m_detailFragment.setVisibility(View.VISIBLE);
				m_detailFragment.updateDetail(record);
			}
		}
		else {
			L.v("Open Popup for " + record.getJobId());
			Intent intent = new Intent(RecordsActivity.this, PopUpActivity.class);
			intent.putExtra("MSGRESPONSE", record.getNotificationID());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * HBA only; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
	 */
	private void doColoringForHBA() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		int statusBarColor = ContextCompat.getColor(m_application, R.color.Mobi_LightBlue_StatusBar_HBA);
		window.setStatusBarColor(statusBarColor);
		View headerLayout = findViewById(R.id.header_master_layout);
		int headerColor = ContextCompat.getColor(m_application, R.color.Mobi_LightBlue_Header_HBA);
		headerLayout.setBackgroundColor(headerColor);
	}

	/**
	 * Shows the waiting dialog first; during the first request after connecting, the type is only
	 * stored and used once the launchables arrive, otherwise the service is asked now.
	 */
	private void requestLaunch(int launchType) {
		m_menuMore.getDialogHandler().showLaunchRequestDialog();
		if (FIRST_REQUEST) {
			FIRST_REQ_TYPE = launchType;
		} else {
			m_mobiService.requestLaunch(m_requestHandler, launchType);
		}
	}
	
	/**
	 * Clicking the active column flips the direction; clicking another column selects it
	 * ascending. E.g. Subject, Subject, Type gives subject ascending, subject descending, then
	 * type ascending.
	 */
	private void updateSortStatus(Button p_btnSort, MainListSorting p_sortType) {
		if (m_sortedValue == p_sortType) {
			m_sortedUP = !m_sortedUP;
			changeArrow(p_btnSort);
		} else {
			setActiveSort(p_btnSort);
		}
		m_sortedValue = p_sortType;

		((MainRecordsListAdapter) m_mainListView.getAdapter()).setSorting(m_sortedValue, m_sortedUP);
		refreshMainList();
	}

	private void changeArrow(Button p_btnSort) {
		if (m_sortedUP) {
			p_btnSort.setCompoundDrawables(null, null, m_sortedUp, null);
		} else {
			p_btnSort.setCompoundDrawables(null, null, m_sortedDown, null);
		}
	}

	/**
	 * Removes arrows and bold from all three buttons, marks only the given one, and resets the
	 * direction to ascending.
	 */
	private void setActiveSort(Button p_btnSort) {
		m_sortedUP = true;
		Typeface activeFont = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		Typeface inActiveFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		m_sortSubject.setCompoundDrawables(null, null, null, null);
		m_sortType.setCompoundDrawables(null, null, null, null);
		m_sortReceived.setCompoundDrawables(null, null, null, null);

		p_btnSort.setCompoundDrawables(null, null, m_sortedUp, null);
		m_sortReceived.setTypeface(inActiveFont);
		m_sortSubject.setTypeface(inActiveFont);
		m_sortType.setTypeface(inActiveFont);
		p_btnSort.setTypeface(activeFont);
	}

	/**
	 * Outdated records are trimmed before this activity listens, so the list never shows them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Remove outdated records
		NApplication.CONTEXT.getRecordsOwner().trimListToMaxAge();

		NApplication.CONTEXT.getRecordsOwner().addListener(this);
		NApplication.CONTEXT.getAlarmsLauncher().addListener(this);
		// Paired with unregisterReceiver in onStop.
		registerReceiver(mRestrictionsReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
	}

	@Override
	protected void onStop() {
		super.onStop();

		NApplication.CONTEXT.getRecordsOwner().removeListener(this);
		NApplication.CONTEXT.getAlarmsLauncher().removeListener(this);

		if (m_notificationManager != null) {
			// All notifications posted by the app are removed whenever this activity stops.
			m_notificationManager.cancelAll();
		}

		if (Utils.areSpecialHBAFeaturesEnabled()) {
			// Makes the next onResume in HBA mode open the open tasks list again.
			setShowingOpenTaskList(true);
		}
		if (mRestrictionsReceiver != null) {
			unregisterReceiver(mRestrictionsReceiver);
		}
	}

	@Override
	public void onRecordsChanged() {
		// All three listener callbacks refresh the whole list rather than single rows.
		refreshMainList();
	}

	@Override
	public void onNewRecord(MSGRecord newRecord) {
		refreshMainList();
	}

	@Override
	public void onAlarmLaunchingStateChange() {
		refreshMainList();
	}

	@Override
	protected void onPause() {
		// Files are saved and the service unbound on every pause; the receiver below was
		// registered in onResume.
		m_application.saveFiles();
		doUnbindService();

		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			L.e(e);
		}

		if (m_menuMore != null) {
			m_menuMore.unRegisterReceiver();
		}

		// Foreground dispatch has to be switched off before the pause completes.
		if (mNfcAdapter != null) {
			stopForegroundDispatch(this, mNfcAdapter);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Runs on each return: acknowledges alarms if asked, binds the service, reruns init from
		// the second resume on, then registers receivers, NFC dispatch and the HBA task list; the
		// list refresh comes last, after super.onResume.
		acknowledgeAllAlarmsIfRequested();
		doBindService();

		if (m_bFirstRun) {
			m_CamHandler = new CameraHandler(this);
			m_bFirstRun = false;
		}
		else {
			init();
			MobicallAccessibilityService.requestRedButtonAccessibilityPermissionIfNecessary(this);
		}

		resolveMdmRestrictions();

		IntentFilter filter = new IntentFilter("NV_START_CALLBACK");
		filter.addAction("NV_MESAGE_RECORDS_REFRESH_ESCALATIONS");
		filter.addAction(CONFIGURATION_READY);
		filter.addAction("at.newvoice.mobicall.INTENT_ACTION_START_LWP");
		filter.addAction("at.newvoice.mobicall.INTENT_ACTION_STOP_LWP");
		filter.addAction("ACTION_SEND_UPDATES_TO_SERVER");
		filter.addAction("ACTION_UPDATE_CONNECTION_STATUS_ICONE");
		filter.addAction("MOBICALL_DISABLED_WIFI_KEY");
		filter.addAction("at.newvoice.mobicall.INTENT_REFRESH_DRAWER_ITEMS");
		filter.addAction("at.newvoice.mobicall.INTENT_ACTION_REQUEST_PERMISSION");
		filter.addAction("INTENT_ACTION_DISCONNECTED");
		// Not exported, so only broadcasts from this app reach the receiver.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		if (m_menuMore != null) {
			m_menuMore.registerReceiver();
		}

		if (mNfcAdapter != null) {
			setupForegroundDispatch(this, mNfcAdapter);
		}

		// Right after binding m_mobiService may still be null, and then the settings chooser is
		// not opened.
		showServerClientSettingsDialogsIfNecessary();
		if (Utils.areSpecialHBAFeaturesEnabled()) {
			//hide the switch for the HBA version
			readUnreadSwitch.setVisibility(View.GONE);
			//show open tasks activity if necessary
			if (isShowingOpenTaskList()) {
				Intent openTaskList = new Intent(this, OpenTasksActivity.class);
				openTaskList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(openTaskList);
				setShowingOpenTaskList(false);
			}
		} else {
			boolean shouldShowOnlyUnreadAlarms = m_sharedPreferences.getBoolean(SHOW_UNREAD_ALARMS_KEY, false);
			// setChecked fires the switch listener when the value changes, which applies the
			// filter to the adapter and refreshes.
			readUnreadSwitch.setChecked(shouldShowOnlyUnreadAlarms);
		}
		if (m_mobiService != null) {
			// On later resumes the service may still be bound, so the activity registers itself
			// again here.
			m_mobiService.setRecordsActivity(this);
		}
		if (getNotGrantedPermissionsNumber() == 0 ) {
			dismissPermissionDialog();
		}
		super.onResume();

		refreshMainList();
	}

	private void acknowledgeAllAlarmsIfRequested() {
		if (getIntent().getBooleanExtra(ACKNOWLEDGE_ALL_ALARMS, false)) {
			NApplication.CONTEXT.getRecordsOwner().acknowledgeAllAlarms();
		}
		// The extra is removed every time, so a later resume without a new intent does not
		// acknowledge again.
		getIntent().removeExtra(ACKNOWLEDGE_ALL_ALARMS);
	}

	/**
	 * Opens the settings chooser when the master and the slave server each lack an address or a
	 * port, and the service is bound but not connected. Otherwise it opens the server settings
	 * dialog when exactly one of username and password is set. E.g. an empty master IP with a
	 * complete slave counts as configured.
	 */
	private void showServerClientSettingsDialogsIfNecessary() {
		String ip = m_sharedPreferences.getString("ebServerIP", "");
		String port = m_sharedPreferences.getString("ebServerPort", "");
		String slaveIp = m_sharedPreferences.getString("ebServerSlaveIP", "");
		String slavePort = m_sharedPreferences.getString("ebServerSlavePort", "");
		String username = m_sharedPreferences.getString("webUsername", "");
		String password = m_sharedPreferences.getString("webPassword", "");

		boolean noUsername = TextUtils.isEmpty(username);
		boolean noPassword = TextUtils.isEmpty(password);
		boolean settingsMissing = (ip != null && ip.isEmpty() || port != null && port.isEmpty())
				&& (slaveIp != null && slaveIp.isEmpty() || slavePort != null && slavePort.isEmpty());
		if (settingsMissing) {
			if (m_sharedPreferences.getBoolean("SHOW_CHOOSER_SETTINGS_KEY", false)
					&& m_mobiService != null
					&& !m_mobiService.isConnectedToAnyServer()) {
				startActivity(new Intent(this, SettingsChooserActivity.class));
			}
		} else if (noUsername && !noPassword || !noUsername && noPassword) {
			if (mClientIdDialog == null) {
				mClientIdDialog = Utils.getClientIdDialog(this, false, null);
			}
			mClientIdDialog.showServerSettingsDialog();
		}
	}

	/**
	 * Back first goes to the path finding fragment, then leaves escalation mode, and only from the
	 * root list falls to default handling, with a toast when this is the last activity of its
	 * task.
	 */
	@Override
	public void onBackPressed() {
		PathFindingPureFragment pathFindingPureFragment =
				(PathFindingPureFragment) getSupportFragmentManager().findFragmentByTag("pathFinding");
		if (pathFindingPureFragment != null) {
			boolean backPressedConsumed = pathFindingPureFragment.consumeBackPress();
			if (backPressedConsumed) {
				return;
			}
		}
		MainRecordsListAdapter adapter = (MainRecordsListAdapter) m_mainListView.getAdapter();
		if (adapter == null) {
			return;
		}
		if (adapter.isShowingEscalations()) {
			showMainList();
		} else {
			if (isTaskRoot()) {
				Toast.makeText(this, R.string.mobi_running_background, Toast.LENGTH_LONG).show();
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which acknowledgeAllAlarmsIfRequested
		// and the FCM branch of handleIntent read.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		if (m_menuMore != null) {
			m_menuMore.unRegisterReceiver();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Tracked keys released without cancellation go to parseKey; Back stays with the default
		// handling.
		if (event.isTracking() && !event.isCanceled()) {
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				return parseKey(keyCode);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the volume key press here
		L.d("MCALL", "Pressed -> " + keyCode);
		// These codes are consumed here and never reach the other handling below.
		if (keyCode == 1015 || keyCode == 902 || keyCode == 104 || keyCode == 285) {
			// intercept the red button
			L.d("MCALL", "  .. is special red button. Ignored.");
			MobicallAccessibilityService.requestRedButtonAccessibilityPermissionIfNecessary(this);

			// return true to prevent from going back when might have clicked during non redbutton reboot process
			return true;
		}
		// Defaults: long presses on both volume keys enabled, short presses disabled.
		boolean useVolumeButtons = m_sharedPreferences.getBoolean("useVolumeButtons", false);
		boolean useVolumeUpShort = m_sharedPreferences.getBoolean("useVolumeUpShort", false);
		boolean useVolumeUpLong = m_sharedPreferences.getBoolean("useVolumeUpLong", true);
		boolean useVolumeDownShort = m_sharedPreferences.getBoolean("useVolumeDownShort", false);
		boolean useVolumeDownLong = m_sharedPreferences.getBoolean("useVolumeDownLong", true);

		// For each volume key, the first event (repeat 0) is consumed when a short or a long press
		// is enabled, and later repeats only while the long press is enabled; other cases fall to
		// the default volume handling. m_bKeyLongPress turns true once the repeat count passes 20,
		// e.g. at repeat 21.
		if (useVolumeButtons) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				// send an alarm using volume up button
				event.startTracking();

				m_bKeyLongPress = event.getRepeatCount() > 20;
				if (!useVolumeUpShort && event.getRepeatCount() == 0) {
					if (useVolumeUpLong) {
						//if repeatCount > 20 -> TAE will also be launched
						return true;
					}
					return super.onKeyDown(keyCode, event);
				}
				else if (useVolumeUpShort && event.getRepeatCount() == 0) {
					return true;
				}
				else if (!useVolumeUpShort && !useVolumeUpLong) {
					return super.onKeyDown(keyCode, event);
				}
				else if (useVolumeUpLong || (!useVolumeUpLong && event.getRepeatCount() == 0)) {
					//if repeatCount > 20 -> TAE will also be launched
					return true;
				}
				else {
					return super.onKeyDown(keyCode, event);
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// send an alarm using volume down button
				event.startTracking();

				m_bKeyLongPress = event.getRepeatCount() > 20;
				if (!useVolumeDownShort && event.getRepeatCount() == 0) {
					if (useVolumeDownLong) {
						//if repeatCount > 20 -> TAE will also be launched
						return true;
					}
					return super.onKeyDown(keyCode, event);
				}
				else if (useVolumeDownShort && event.getRepeatCount() == 0) {
					return true;
				}
				else if (!useVolumeDownShort && !useVolumeDownLong) {
					return super.onKeyDown(keyCode, event);
				}
				else if (useVolumeDownLong || (!useVolumeDownLong && event.getRepeatCount() == 0)) {
					//if repeatCount > 20 -> TAE will also be launched
					return true;
				}
				else {
					return super.onKeyDown(keyCode, event);
				}
			}
		}
		// By operator precedence the camera condition applies only to the camera key; the two
		// hardware button codes and Back are tracked in every case. Any repeat marks the press as
		// long.
		if (keyCode == KeyEvent.KEYCODE_CAMERA && hasAction("nv_settings_camera_short", "nv_settings_camera_long")
				|| keyCode == TOUGHSHIELD_EMERGENCY_BUTTON || keyCode == TOUGHSHIELD_PTT_BUTTON 
				|| keyCode == KeyEvent.KEYCODE_BACK) {	
			// capture e-key
			event.startTracking();
			if (event.getRepeatCount() > 0) {
				m_bKeyLongPress = true;
			}
			return true;
		}
		else if (NApplication.getApplicationButtonSettings().isConfigured(keyCode) 
				&& event.getRepeatCount() == 20) {
			L.d("MCALL", "Launch Emergency Button TAE for KeyCode: " + keyCode);
			TaeAlarmBroadcast.send(100, getApplicationContext());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Turns a released key into its action. Unlisted keys and the camera key return true and are
	 * consumed; the volume cases return false when no matching press type is enabled, leaving the
	 * key to the system.
	 */
	private boolean parseKey(int keyCode) {
		switch (keyCode) {
			case TOUGHSHIELD_EMERGENCY_BUTTON:
				return doAction("settings_ShortEmergency", "settings_LongEmergency");
			case KeyEvent.KEYCODE_CAMERA:
				if (m_bKeyLongPress) {
					doCameraAction(Utils.getPrefString(m_sharedPreferences, "nv_settings_camera_long", "NA"));
					m_bKeyLongPress = false;
				} else {
					doCameraAction(Utils.getPrefString(m_sharedPreferences, "nv_settings_camera_short", "NA"));
				}
				break;
			// A long press sends TAE 153 only when long presses are enabled, a short press sends
			// 155 only when short presses are enabled; the long flag is reset before the check.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (m_bKeyLongPress) {
					m_bKeyLongPress = false;
					if (m_sharedPreferences.getBoolean("useVolumeUpLong", true)) {
						L.d("MCALL", "Launch Volume UP Long Button Press TAE for KeyCode: " + keyCode);
						TaeAlarmBroadcast.send(153, getApplicationContext());
						return true;
					}
				}
				else if (m_sharedPreferences.getBoolean("useVolumeUpShort", false)) {
					L.d("MCALL", "Launch Volume UP Short Button Press TAE for KeyCode: " + keyCode);
					TaeAlarmBroadcast.send(155, getApplicationContext());
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// With usePTTHK set, volume down starts push-to-talk instead of any TAE, whatever
				// the press length.
				if (m_sharedPreferences.getBoolean("usePTTHK", false)) {
					m_menuMore.getPTTMenu().startPTT();
					return true;
				}
				else if (m_bKeyLongPress) {
					m_bKeyLongPress = false;
					if (m_sharedPreferences.getBoolean("useVolumeDownLong", true)) {
						L.d("MCALL", "Launch Volume DOWN Long Button Press TAE for KeyCode: " + keyCode);
						TaeAlarmBroadcast.send(154, getApplicationContext());
						return true;
					}
				}
				else if (m_sharedPreferences.getBoolean("useVolumeDownShort", false)) {
					L.d("MCALL", "Launch Volume DOWN Short Button Press TAE for KeyCode: " + keyCode);
					TaeAlarmBroadcast.send(156, getApplicationContext());
					return true;
				}
				return false;
			case TOUGHSHIELD_PTT_BUTTON:
				return doAction("settings_ShortPTT", "settings_LongPTT");
		}
		return true;
	}

	/**
	 * A missing preference reads as "", which is not "NA", so it counts as an action; only when
	 * both values are exactly "NA" is there none.
	 */
	private boolean hasAction(String p_prefShort, String p_prefLong) {
		// test if any of the keys is programmed to perform an action
		if (!m_sharedPreferences.getString(p_prefLong, "").equals("NA")
				|| !m_sharedPreferences.getString(p_prefShort, "").equals("NA")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the long or short preference by press length, sends the stored alarm number straight
	 * through the service and resets the long flag. The value must be "NA" or a decimal integer
	 * for parseInt; a missing value gives 0.
	 */
	private boolean doAction(String p_prefShort, String p_prefLong) {
		String alarmIdSettings;

		// check if long press should be used
		if (m_bKeyLongPress) {
			alarmIdSettings = p_prefLong;
		} else {
			alarmIdSettings = p_prefShort;
		}
		// get alarm number from preferences
		String alarmNr = Utils.getPrefString(m_sharedPreferences, alarmIdSettings, "0");
		if (alarmNr.equals("NA")) {
			L.d("MCALL", "No action is defined for this key");
		} else {
			int taeAlarmNumber = Integer.parseInt(alarmNr);
			L.d("MCALL", "Do action " + alarmIdSettings + " id: " + taeAlarmNumber);
			// send alarm directly
			m_mobiService.launchAlarmDirect(taeAlarmNumber);
		}
		m_bKeyLongPress = false;
		return true;
	}

	/**
	 * "LA" and "LT" open the alarm (100) or task (101) list; "LAP" and "LTP" first prepare a
	 * picture file and show the photo menu, and onActivityResult opens the matching list after the
	 * picture. Any other value, such as "NA", does nothing.
	 */
	private void doCameraAction(String p_CameraAction) {
		switch (p_CameraAction) {
			case "LA":
				m_menuMore.getLaunchMenu().showDynamicList(100);
				break;
			case "LT":
				m_menuMore.getLaunchMenu().showDynamicList(101);
				break;
			case "LAP":
				m_lastAttachmentImageFile = FileUtils.getOutputImageFileUri(this);
				Utils.showMenuPhotoOptions(this);
				m_pictureLaunch = LaunchWithPicture.ALARM_WITH_PICTURE;
				break;
			case "LTP":
				m_lastAttachmentImageFile = FileUtils.getOutputImageFileUri(this);
				Utils.showMenuPhotoOptions(this);
				m_pictureLaunch = LaunchWithPicture.TASK_WITH_PICTURE;
				break;
		}
	}

	/**
	 * The popup is filled by onCreateOptionsMenu and its clicks go to onOptionsItemSelected, so
	 * both menus share the same item ids.
	 */
	public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		onCreateOptionsMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	// This one closes the escalation list again (if it is shown) and returns to the root view.
	private void showMainList() {
		mMaterialMenu.animateIconState(MaterialMenuDrawable.IconState.BURGER);
		MainRecordsListAdapter adapter = (MainRecordsListAdapter) m_mainListView.getAdapter();
		adapter.showRoot();
		refreshMainList();

		// The active escalation is cleared in the records data as well as in the adapter.
		m_application.getRecordsData().clearActiveEscalation();
		mHeaderTitle.setText(R.string.records_head_title_inbox);
	}

	/**
	 * While escalations are shown the header button acts as back; otherwise it toggles the left
	 * drawer according to isDrawerOpened.
	 */
	public void openCloseDrawer(View v) {
		// added eskalation list to go back to main list
		MainRecordsListAdapter adapter = (MainRecordsListAdapter) m_mainListView.getAdapter();
		if (adapter.isShowingEscalations()) {
			showMainList();
		} else {
			if (isDrawerOpened) {
				mDrawer.closeDrawer(Gravity.LEFT);
			} else {
				mDrawer.openDrawer(Gravity.LEFT);
			}
		}
	}

	/**
	 * Item ids: 2 settings, 1 connect or disconnect, 0 remove all records (not in HBA mode), 6
	 * site survey, 4 exit; onOptionsItemSelected switches on the same ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.setQwertyMode(true);

		// settings
		if (m_sharedPreferences.getBoolean("showSettingsMenuItem", true)) {
			menu.add(0, 2, 0, getString(R.string.records_menu_settings)).setIcon(R.drawable.settings);
		}

		// connect/disconnect
		if (m_mobiService == null
			|| !m_mobiService.isTryToConnectToAnyServer() && !m_mobiService.isConnectedToAnyServer()) {
			m_menuItemConnect = menu.add(1, 1, 0,
					getString(R.string.records_menu_connect)).setIcon(R.drawable.connect);
		} else {
			m_menuItemConnect = menu.add(1, 1, 0,
					getString(R.string.records_menu_disconnect)).setIcon(R.drawable.dialog_stop);
		}

		// remove all records
		if (!Utils.areSpecialHBAFeaturesEnabled()) {
			menu.add(1, 0, 0,
					getString(R.string.records_menu_remove))
					.setIcon(android.R.drawable.ic_menu_delete);
		}

		// start site survey
		if (m_sharedPreferences.getBoolean("showStartBeaconMonitoringMenuItem", true)) {
			menu.add(1, 6, 0,
					getString(R.string.start_site_survey))
					.setIcon(R.drawable.ic_action_play);
		}

		menu.add(1, 4, 0,
				getString(R.string.records_menu_exit))
				.setIcon(R.drawable.exit);
		return true;
	}

	/**
	 * Shuts the app down: unregisters, unbinds, disconnects, cleans up each singleton service that
	 * exists, stops the services, finishes and kills the process; the disconnect comes before the
	 * services are stopped.
	 */
	public void endApplication() {
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			L.e(e);
		}
		// stop all possible threads
		doUnbindService();
		m_mobiService.disconnectFromServer(false, true, true);
		SIPService sipService = SIPService.getInstance();
		if (sipService != null) {
			sipService.terminate();
		}
		AndroidApiBeaconService androidApiBeaconService = AndroidApiBeaconService.getInstance();
		if (androidApiBeaconService != null) {
			androidApiBeaconService.cleanup();
		}
		LocationPollingService locPollingServ = LocationPollingService.getInstance();
		if (locPollingServ != null) {
			locPollingServ.cleanup();
		}
		LocationService locServ = LocationService.getInstance();
		if (locServ != null) {
			locServ.cleanup();
		}
		BrinovoService brinovoService = BrinovoService.getInstance();
		if (brinovoService != null) {
			brinovoService.cleanup();
		}
		// stop services
		stopService(new Intent(m_application, MobiService.class));
		stopService(new Intent(m_application, SIPService.class));
		stopService(new Intent(m_application, AndroidApiBeaconService.class));
		stopService(new Intent(m_application, BrinovoService.class));
		stopService(new Intent(m_application, BleButtonService.class));
		stopService(new Intent(m_application, LocationService.class));
		NApplication.stopService(m_application);


		L.i("MCALL", " *********** MOBICALL APPLICATION NOW EXITING COMPLETELY! *************");
		finish();
		android.os.Process.killProcess(android.os.Process.myUid());
		android.os.Process.killProcess(android.os.Process.myPid());
		android.os.Process.killProcess(android.os.Process.myTid());
	}

	/**
	 * Serves both the options menu and the popup; returns false in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 3: {
				AboutDialogHandler aboutDialogHandler = new AboutDialogHandler(this);
				aboutDialogHandler.show();
				break;
			}
			case 2: {
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			}
			// Removing records also clears the alarm history and saves, then returns to the root
			// list and rebuilds the adapter through init; current unread alarms are acknowledged
			// last.
			case 0: {
				final ADialog dialog = new ADialog(RecordsActivity.this);
				dialog.setTitle(getString(R.string.detail_clear_dialog_title));
				dialog.setMessage(getString(R.string.detail_clear_dialog_message));
				dialog.setType(ADialog.Type.question);
				dialog.setIcon(R.drawable.trash);
				dialog.setButton(getString(R.string.detail_clear_dialog_yes), (View v) -> {
					// Delete alerts and tasks permanently
					m_application.getRecordsData().removeAllRecords();
					m_application.getAlarmsLauncher().clearAlarmHistory();
					m_application.saveFiles();
					showMainList();
					init();
					dialog.dismiss();

					// Additionally, acknowledge all current unread alarms
					m_application.getRecordsOwner().acknowledgeAllAlarms();
				});
				dialog.setButton2(getString(R.string.detail_clear_dialog_no), (View v) -> dialog.dismiss());
				dialog.show();
				break;
			}
			case 4: {
				final ADialog dialog = new ADialog(RecordsActivity.this);
				dialog.setTitle(getString(R.string.records_dialog_exit_title));
				dialog.setMessage(getString(R.string.records_dialog_exit_message));
				dialog.setType(ADialog.Type.question);
				dialog.setButton(getString(R.string.records_dialog_exit_yes), (View v) -> {
					dialog.dismiss();
					endApplication();
				});
				dialog.setButton2(getString(R.string.records_dialog_exit_no), (View v) -> dialog.dismiss());
				dialog.show();
				break;
			}
			// Acts only while bound: connected asks to disconnect, connecting asks to cancel, both
			// through disconnectFromServer; otherwise it connects at once.
			case 1: {
				if (m_mobiService != null && m_IsBound) {
					if (m_mobiService.isConnectedToAnyServer()) {
						final ADialog dialog = new ADialog(RecordsActivity.this);
						dialog.setTitle(getString(R.string.records_dialog_disconnect_title));
						dialog.setMessage(getString(R.string.records_dialog_disconnect_message));
						dialog.setType(ADialog.Type.question);
						dialog.setButton(getString(R.string.records_dialog_disconnect_yes), (View v) -> {
							if (m_mobiService != null) {
								m_mobiService.disconnectFromServer(false, true, true);
							}
							dialog.dismiss();
						});
						dialog.setButton2(getString(R.string.records_dialog_disconnect_no), (View v) -> dialog.dismiss());
						dialog.show();
					}
					else if (m_mobiService.isTryToConnectToAnyServer()) {
						final ADialog dialog = new ADialog(RecordsActivity.this);
						dialog.setTitle(getString(R.string.records_dialog_connecting_title));
						dialog.setMessage(getString(R.string.records_dialog_connecting_message));
						dialog.setType(ADialog.Type.question);
						dialog.setButton(getString(R.string.records_dialog_connecting_yes), (View v) -> {
							if (m_mobiService != null) {
								m_mobiService.disconnectFromServer(false, true, true);
							}
							dialog.dismiss();
						});
						dialog.setButton2(getString(R.string.records_dialog_connecting_no), (View v) -> dialog.dismiss());
						dialog.show();
					} else {
						m_mobiService.connect();
					}
				}
				break;
			}
			case 5: {
				Intent intent = new Intent(this, BrinovoService.class);
				stopService(intent);
				startService(intent);
				break;
			}
			// Without a LocationPollingService instance only a toast appears.
			case 6: {
				LocationPollingService locPollingService = LocationPollingService.getInstance();
				if (locPollingService == null) {
					Toast.makeText(this, "Site Survey NOT available.", Toast.LENGTH_SHORT).show();
				} else {
					locPollingService.onNewLocalPollingCommand(new LocationPollingCommand(true, 1, 6, 3));
					Toast.makeText(this, R.string.site_survey_started, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Dispatches on msg.what: received launchables are stored in LaunchablesOwner and open the
	 * list of the matching type (alert 100, task 101, camera 102, TAE 103), failures close the
	 * waiting dialog, and the remaining codes only show toasts. The RECEIVED cases expect msg.obj
	 * to hold MSGLaunchables.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case CAMERAREQUEST_RECEIVED:
				m_application.getLaunchablesOwner().setLaunchables((MSGLaunchables) msg.obj);
				m_menuMore.showLaunchDialogOnListReceived(102);
				break;
			case ALERTREQUEST_RECEIVED:
				m_application.getLaunchablesOwner().setLaunchables((MSGLaunchables) msg.obj);
				// The first list after connecting opens a dialog only when a type was stored and
				// the waiting dialog still shows; FIRST_REQUEST is cleared either way.
				if (FIRST_REQUEST) {
					if (FIRST_REQ_TYPE != -1) {
						if (m_menuMore.getDialogHandler().processDialogIsShowing()) {
							m_menuMore.showLaunchDialogOnListReceived(FIRST_REQ_TYPE);
						}
					}
					FIRST_REQUEST = false;
				} else {
					if (m_menuMore.getDialogHandler().processDialogIsShowing()) {
						m_menuMore.showLaunchDialogOnListReceived(100);
					}
				}
				break;
			case 2001: {
				m_menuMore.getDialogHandler().dismissProcessDialog();
				Toast.makeText(this, getString(R.string.dialog_requesttask_ok), Toast.LENGTH_LONG).show();
				break;
			}
			case 2002:
				m_menuMore.getDialogHandler().dismissProcessDialog();
				Toast.makeText(this, getString(R.string.dialog_requesttask_fail), Toast.LENGTH_LONG).show();
				break;
			case TASKREQUEST_RECEIVED:
				m_application.getLaunchablesOwner().setLaunchables((MSGLaunchables) msg.obj);
				m_menuMore.showLaunchDialogOnListReceived(101);
				break;
			case TASKREQUEST_FAILED:
				m_menuMore.getDialogHandler().dismissProcessDialog();
				break;
			case ALERTREQUEST_FAILED:
				m_menuMore.getDialogHandler().dismissProcessDialog();
				break;
			case TAEREQUEST_RECEIVED:
				m_application.getLaunchablesOwner().setLaunchables((MSGLaunchables) msg.obj);
				m_menuMore.showLaunchDialogOnListReceived(103);
				break;
			case TAEREQUEST_FAILED:
				m_menuMore.getDialogHandler().dismissProcessDialog();
				break;
			// Skips the sent toast once for a camera alarm, which shows its own waiting dialog.
			case 104:
				if (m_bSendSilentAlarm) {
					m_bSendSilentAlarm = false;
				} else {
					Toast.makeText(this, getString(R.string.records_menu_launchalarm_sent),
							Toast.LENGTH_LONG).show();
				}
				break;
			case 105:
				if (m_bSendSilentAlarm) {
					m_bSendSilentAlarm = false;
					m_menuMore.getDialogHandler().dismissProcessDialog();
				}
				Toast.makeText(this, getString(R.string.records_menu_launchalarm_sent_error),
						Toast.LENGTH_LONG).show();
				break;
			case 106:
				Toast.makeText(this, getString(R.string.records_menu_launch_call_sent), Toast.LENGTH_LONG).show();
				break;
			case 107:
				Toast.makeText(this, getString(R.string.records_menu_launch_call_error), Toast.LENGTH_LONG).show();
				break;
			case 108:
				Toast.makeText(this, getString(R.string.records_menu_launch_call_server_error), Toast.LENGTH_LONG)
					 .show();
				break;
			default:
				break;
		}
	}

	/**
	 * Sends the chosen alarm at once for the camera flow, without a confirmation dialog; the
	 * client ID fills device ID, notification ID and device name.
	 */
	private void launchAlarmForCamera(MSGLaunchables.Launch p_launch) {
		// Set before sending so the result message finds it.
		m_bSendSilentAlarm = true;
		m_mobiService.setCameraAlarmKey(p_launch.NUMBER);
		MSGSendAlarm msg = new MSGSendAlarm();
		msg.setDeviceId(m_clientID);
		msg.setAlarmKey(p_launch.NUMBER);
		msg.setNotificationID(m_clientID);
		msg.setDeviceName(m_clientID);
		msg.setHost(m_alertServerAddress);
		msg.setPort(m_serverPort);
		msg.setDemoMode(true);
		sendAlarm(msg, m_requestHandler);

		m_menuMore.getDialogHandler().showCameraWaitingDialog();
		m_menuMore.clearMenuStack();
	}

	/**
	 * Opens the full screen task editor for a launch. Cancel or back returns to the launch menu of
	 * the same type; OK sends on a worker thread with the values read from the dialog then.
	 */
	protected void launchTask(final MSGLaunchables.Launch launch, int launchType) {
		m_launchDialog = new LaunchDialog(this, launch);
		// Without a picture flow any earlier file is dropped; only a task picture flow puts the
		// picture into the editor.
		if (m_pictureLaunch == LaunchWithPicture.NO_PICTURE) {
			m_lastAttachmentImageFile = null;
		} else if (m_pictureLaunch == LaunchWithPicture.TASK_WITH_PICTURE) {
			m_launchDialog.setAttachmentPicture(FileUtils.getRealPathFromURI(m_lastAttachmentImageFile, RecordsActivity.this));
		}
		m_launchDialog.setFullScreen();
		m_launchDialog.setTitle(getString(R.string.dialog_choose_tasktype_launch_title));
		m_launchDialog.setTaskName(launch.KEY);
		// E.g. KEY "Site=>Ward=>Spill" splits into three parts and the subject is "Spill"; a key
		// without the divider is used whole.
		String[] arr = launch.KEY.split(SUB_MENU_DIVIDER);
		String subject = arr[arr.length - 1];
		m_launchDialog.setTaskSubject(subject);
		m_launchDialog.setMessage(launch.MESSAGE);
		m_launchDialog.setOnCancelListener(dialog -> {
			m_menuMore.getLaunchMenu().showLaunchDialog(launchType);
			m_launchDialog.dismiss();
		});
		m_launchDialog.setButton2(getString(android.R.string.cancel), (View v) -> {
			m_menuMore.getLaunchMenu().showLaunchDialog(launchType);
			m_launchDialog.dismiss();
		});
		m_launchDialog.setButton(getString(android.R.string.ok), (View v) -> {
			m_launchDialog.dismiss();

			// the launch is sent from a separate thread
			Thread thread = new Thread(() -> launchTask(m_launchDialog.getTaskTitle(), m_launchDialog.getTaskMessage(), m_lastAttachmentImageFile, launch.NUMBER, m_launchDialog.getLocation()));
			thread.start();
		});
		// The picture button prepares a new output file and shows the photo menu; onActivityResult
		// puts the picture into this dialog while it is showing.
		m_launchDialog.setOnPictureButtonClickListener(v -> {
			m_lastAttachmentImageFile = FileUtils.getOutputImageFileUri(this);
			Utils.showMenuPhotoOptions(this);
		});
		m_launchDialog.show();
	}

	/**
	 * Shows the confirmation dialog for an alarm: OK sends it with the dialog's demo and location
	 * choices, cancel reopens the launch menu, and with protocol 3.0 or newer an edit button swaps
	 * to the full editor, which sends the alarm as an XML task of type "Alarm".
	 */
	private void launchAlarm(final MSGLaunchables.Launch launch, int launchType) {
		if (m_pictureLaunch == LaunchWithPicture.NO_PICTURE) {
			m_lastAttachmentImageFile = null;
		}
		// With location services off the position preference is stored as off, so this and later
		// launches see it disabled.
		if (!Utils.isLocationServiceEnabled(this)) {
			SharedPreferences.Editor editor = NApplication.getApplicationSharedPreferences().edit();
			editor.putBoolean("cbSendPosition", false);
			editor.apply();
		}

		// Request a location fix if it's enabled
		boolean locationEnabled = NApplication.getApplicationSharedPreferences().getBoolean("cbSendPosition", false);
		// Asks for a fresh fix now so one may be ready when the user confirms.
		if (locationEnabled) {
			LocationService.triggerCurrentLocationRefresh();
		}

		final LaunchAlertDialog dialog = new LaunchAlertDialog(this, launch);
		dialog.setFullWidth();
		dialog.setOnCancelListener(dialog1 -> m_menuMore.getLaunchMenu().showLaunchDialog(launchType));
		dialog.setButton(getString(android.R.string.ok), (View v) -> {
			dialog.dismiss();
			MSGSendAlarm msg = new MSGSendAlarm();
			msg.setDeviceId(m_clientID);
			msg.setAlarmKey(launch.NUMBER);
			msg.setNotificationID(m_clientID);
			msg.setDeviceName(m_clientID);
			msg.setHost(m_alertServerAddress);
			msg.setPort(m_serverPort);
			msg.setDemoMode(dialog.isDemoMode());
			msg.sendLocation(dialog.sendLocation());
			sendAlarm(msg, m_requestHandler);
			m_menuMore.clearMenuStack();

			// Reset picture state
			m_pictureLaunch = LaunchWithPicture.NO_PICTURE;
		});
		dialog.setButton3(getString(android.R.string.cancel), (View v) -> {
			dialog.dismiss();
			if (m_bHardwareKey) {
				m_bHardwareKey = false;
			}
			else {
				m_menuMore.getLaunchMenu().showLaunchDialog(launchType);
			}
		});
		// The edit button exists only when the master or the supervisor server uses protocol 3.0
		// or newer.
		if (MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0
			|| MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0) {
			dialog.setButton2(getString(R.string.dialog_edit_button), (View v) -> {
				m_launchDialog = new LaunchDialog(this, launch);
				if (m_pictureLaunch == LaunchWithPicture.ALARM_WITH_PICTURE) {
					m_launchDialog.setAttachmentPicture(FileUtils.getRealPathFromURI(m_lastAttachmentImageFile, RecordsActivity.this));
				}
				m_launchDialog.setFullScreen();
				m_launchDialog.setTitle(getString(R.string.dialog_choose_alarmtype_launch_title));
				m_launchDialog.setTaskName(launch.KEY);
				m_launchDialog.setTaskSubject(launch.KEY);
				m_launchDialog.setMessage(launch.MESSAGE);
				m_launchDialog.setOnCancelListener(dialog12 -> {
					m_menuMore.getLaunchMenu().showLaunchDialog(launchType);
					m_launchDialog.dismiss();
				});
				m_launchDialog.setButton2(getString(android.R.string.cancel), (View v1) -> {
					m_menuMore.getLaunchMenu().showLaunchDialog(launchType);
					m_launchDialog.dismiss();
				});
				m_launchDialog.setButton(getString(android.R.string.ok), (View v13) -> {
					m_launchDialog.dismiss();
					showLaunchRequestDialog(R.string.dialog_choose_alarmtype_launch_launching, R.string.dialog_choose_alarmtype_launch_launching_timeout);
					Thread thread = new Thread(() -> {
						String attachmentName = null;
						String encoded = null;
						// Encoding runs on this worker thread; the attachment name is "_" plus a
						// new task ID, sent as jpg.
						if (m_lastAttachmentImageFile != null) {
							attachmentName = "_" + Utils.createTaskID();
							L.d("Send alert attachment: " + m_lastAttachmentImageFile.toString());
							encoded = FileUtils.encodeAttachment(RecordsActivity.this, m_lastAttachmentImageFile);
						}
						m_mobiService.getConnectionManager().sendTaskXML(m_launchDialog.getTaskTitle(), m_launchDialog.getTaskMessage(),
								launch.NUMBER, m_launchDialog.getLocation(), attachmentName, "jpg", encoded, m_requestHandler, "Alarm", m_launchDialog.sendLocation());
						m_pictureLaunch = LaunchWithPicture.NO_PICTURE;
					});
					thread.start();
				});
				m_launchDialog.setOnPictureButtonClickListener(v12 -> {
					m_lastAttachmentImageFile = FileUtils.getOutputImageFileUri(RecordsActivity.this);
					Utils.showMenuPhotoOptions(RecordsActivity.this);
				});
				m_launchDialog.show();
				dialog.dismiss();
			});
		}
		dialog.show();
	}

	/**
	 * With protocol 3.0 or newer on either server, shows the waiting dialog, attaches the encoded
	 * picture if any and sends XML through the connection manager; otherwise an HTTP call is made,
	 * and the attachment fields are set only on the XML path.
	 */
	private void sendAlarm(MSGSendAlarm alarmMessage, Handler handler) {
		if (MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0
				|| MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0) {
			showLaunchRequestDialog(R.string.dialog_choose_alarmtype_launch_launching, R.string.dialog_choose_alarmtype_launch_launching_timeout);
			if (m_lastAttachmentImageFile != null) {
				alarmMessage.setAttachment("_" + Utils.createTaskID());
				alarmMessage.setEncodedAttachment(FileUtils.encodeAttachment(this, m_lastAttachmentImageFile));
			}
			m_mobiService.getConnectionManager().sendAlarmXML(alarmMessage, handler);
		} else {
			HttpCalls.sendAlarm(alarmMessage, handler);
		}
	}

	/**
	 * Builds the waiting dialog on the UI thread, so worker threads may call it; it closes on the
	 * launch-confirmed broadcast or shows the timeout text after uiLaunchingTimeout seconds,
	 * default 120. A non-numeric timeout is caught and no dialog appears.
	 */
	private void showLaunchRequestDialog(final int messageResourceId, final int timeoutMessage) {
		try {
			SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
			String strLaunchingTimeoutInSec = Utils.getPrefString(prefs, "uiLaunchingTimeout", "120");
			final int timeoutSec = Integer.parseInt(strLaunchingTimeoutInSec);
			runOnUiThread(() -> {
				final ADialog dialog1 = new ADialog(RecordsActivity.this);
				dialog1.setType(ADialog.Type.process);
				dialog1.setTitle(getString(R.string.dialog_requesttask_title));
				dialog1.setMessage(getString(messageResourceId));
				dialog1.setIcon(R.drawable.remark_small);
				dialog1.dismissOnBroadcast("at.newvoice.mobicall.INTENT_ACTION_LAUNCHMESSAGE_CONFIRMED", false, 0);
				dialog1.setTimeout(timeoutSec, timeoutMessage);
				dialog1.show();
			});
		} catch (Exception e) {
			L.e(e);
		}
	}
	/**
	 * Runs on a worker thread: protocol 3.0 or newer sends XML with the encoded picture, older
	 * servers get an HTTP task with command type "9" and the picture Uri. The picture state is
	 * reset afterwards in both cases.
	 */
	private void launchTask(String taskTitle, String taskMessage, Uri lastAttachmentImageFile, String number, String location) {
		showLaunchRequestDialog(R.string.dialog_choose_tasktype_launch_launching, R.string.dialog_choose_tasktype_launch_launching_timeout);
		m_menuMore.clearMenuStack();

		if (MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0
				|| MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0) {
			String attachmentName = null;
			String encoded = null;
			if (lastAttachmentImageFile != null) {
				attachmentName = "_" + Utils.createTaskID();
				L.d("MCALL", "Send task attachment: " + lastAttachmentImageFile);
				encoded = FileUtils.encodeAttachment(this, lastAttachmentImageFile);
			}
			// The location choice is read from m_launchDialog, the editor that started this
			// launch.
			m_mobiService.getConnectionManager().sendTaskXML(taskTitle, taskMessage, number, location, attachmentName, "jpg", encoded, m_requestHandler, "task", m_launchDialog.sendLocation());
		} else {
			MSGSendTask msgSendTask = new MSGSendTask();
			msgSendTask.setCommandtype("9");
			msgSendTask.setServerAddress(m_alertServerAddress);
			msgSendTask.setServerPort(m_serverPort);
			msgSendTask.setClientID(m_clientID);
			msgSendTask.setAlarmID(number);
			msgSendTask.setSubject(taskTitle);
			msgSendTask.setMessage(taskMessage);
			msgSendTask.setAttachment(lastAttachmentImageFile);
			msgSendTask.setLocation(location);
			HttpCalls.sendTask(msgSendTask, m_requestHandler, this);
		}
		m_pictureLaunch = LaunchWithPicture.NO_PICTURE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Non-OK results return early, so a cancelled photo leaves the picture state as it was.
		if (resultCode != Activity.RESULT_OK) return;
		switch (requestCode) {
			case 52875:
				// result of grabbing a Flic button
				L.i("Callback from FlicManager when grabbing: " + resultCode + ", " + data);
				// Completes the Flic grab; on success the button is registered for broadcasts and
				// the grabbed flag stops further grab attempts.
				FlicManager.getInstance(this, flicManager -> {
					FlicButton button = flicManager.completeGrabButton(requestCode, resultCode, data);
					if (button != null) {
						button.registerListenForBroadcast(24);
						Toast.makeText(this, R.string.flic_grabbed, Toast.LENGTH_SHORT).show();
						mFlicButtonGrabbed = true;
					} else {
						Toast.makeText(this, R.string.flic_not_grabbed, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case PICK_CONTACT:
				data.getData();
				break;
			// A camera result carries no data, so the output Uri set before the photo menu is
			// kept; a gallery result replaces it with the chosen Uri.
			case 2:
				// picture selected or taken
				//camera data will be null and we need to copy the file
				// data will be != null for gallery
				if (data != null && data.getData() != null) {
					L.d("ACTIVITYRESULT_SELECT_PICTURE: Data string: " + data.getDataString());
					m_lastAttachmentImageFile = data.getData();
				}
				if (m_launchDialog != null && m_launchDialog.isShowing()) {
					m_launchDialog.startProcess();
				}
				// Picture preparation runs off the UI thread; the editor shows a busy state until
				// the picture is set back on the UI thread.
				Thread thread = new Thread(() -> {

					Utils.preparePictureForSending(FileUtils.getRealPathFromURI(m_lastAttachmentImageFile, RecordsActivity.this));
					if (m_launchDialog != null && m_launchDialog.isShowing()) {
						runOnUiThread(() -> {
							m_launchDialog.setAttachmentPicture(FileUtils.getRealPathFromURI(m_lastAttachmentImageFile, RecordsActivity.this));
							m_launchDialog.endProcess();
						});
					}
				});
				thread.start();
				// show launch dialog according to the type
				if (m_pictureLaunch == LaunchWithPicture.TASK_WITH_PICTURE) {
					m_menuMore.getLaunchMenu().showDynamicList(101);
				} else if (m_pictureLaunch == LaunchWithPicture.ALARM_WITH_PICTURE) {
					m_menuMore.getLaunchMenu().showDynamicList(100);
				}
				break;
		}
	}

	/**
	 * Sets FIRST_REQUEST so the launch list is requested again after reconnecting, disconnects if
	 * connected, and reconnects one second later on this thread's looper.
	 */
	private void disconnectAndReconnectToServer() {
		L.h("Disconnect and Reconnect was called!");
		// this is set to true to show again the launchAlarm dialog
		FIRST_REQUEST = true;
		if (m_mobiService != null) {
			if (m_mobiService.isConnectedToAnyServer()) {
				m_mobiService.disconnectFromServer(true, true, true);
			}

			Handler handler = new Handler();
			handler.postDelayed(() -> m_mobiService.connect(), 1000);
		}
	}

	/**
	 * Connection keys trigger a reconnect, the NFC key starts or drops NFC, the WiFi key updates
	 * its icon; super receives every change afterwards.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// From Android 11 a clear() is reported with a null key, and a switch on a null String
		// would throw, so it becomes "".
		if (key == null) {
			key = "";
		}
		switch (key) {
			case "ebServerIP":
				m_serverAddress = sharedPreferences.getString(key, "");
				L.d("Master Server Address has changed to " + m_serverAddress);
				disconnectAndReconnectToServer();
				break;
			case "ebServerPort":
				// The new port is only logged, not kept in a field.
				String masterPort = sharedPreferences.getString(key, "8011");
				L.d("Port has changed to " + masterPort);
				disconnectAndReconnectToServer();
				break;
			case "ebClientID":
				m_clientID = sharedPreferences.getString(key, "");
				L.d("ClientID has changed to " + m_clientID);
				disconnectAndReconnectToServer();
				break;
			case "ebServerSlaveIP":
			case "ebServerSlavePort":
			case "webServerSecondaryIp":
			case "webServerIp":
			case "useWebHTTPS":
			case "webUsername":
			case "webPassword":
			case "cbSocketTLS":
				L.d("Stored connection key has changed: " + key + ". Reconnecting...");
				disconnectAndReconnectToServer();
				break;
			case "cbEnableNFC":
				if (sharedPreferences.getBoolean(key, false)) {
					L.d("MCALL", "NFC will be enabled now");
					startNFC();
				} else {
					// Dropping the adapter reference makes onResume and onPause skip foreground
					// dispatch.
					if (mNfcAdapter != null) {
						mNfcAdapter = null;
						if (mNFCEnableDialog != null && mNFCEnableDialog.isShowing()) {
							mNFCEnableDialog.dismiss();
						}
						L.d("MCALL", "NFC will be now disabled");
					}
				}
				break;
			case "MOBICALL_DISABLED_WIFI_KEY":
				updateWiFiDisabledWarningIcon(sharedPreferences.getBoolean("MOBICALL_DISABLED_WIFI_KEY", true));
				break;
		}
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}

	/**
	 * Binds to the MobiService
	 */
	void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		bindService(new Intent(RecordsActivity.this, MobiService.class), m_serviceConnection, 0);
		// Set whatever bindService returns; flag 0 means the binding does not start MobiService,
		// which init starts.
		m_IsBound = true;
	}

	/**
	 * Unbinds from the MobiService if it is bound
	 */
	void doUnbindService() {
		// Unbinding a connection that is not bound throws, so the flag is checked first.
		if (!m_IsBound) {
			return;
		}

		// Detach our existing connection.
		unbindService(m_serviceConnection);
		m_IsBound = false;
	}

	/**
	 * update connection with one or another color to be visible for user
	 * 
	 * @param p_Connected - true if connection exist otherwise false
	 */
	public void updateConnection(boolean p_Connected) {
		setConnectedIcon(p_Connected);
		if (p_Connected) {
			// check for pending nfc tag information to send
			if (mPendingNFCData != null) {
				sendNFCTagInformation(mPendingNFCData);
				mPendingNFCData = null;
			}
			// The menu item exists only after the options menu was built.
			if (m_menuItemConnect != null) {
				m_menuItemConnect.setIcon(R.drawable.dialog_stop);
				m_menuItemConnect.setTitle(getString(R.string.records_menu_disconnect));
			}
			if (m_menuMore != null) {
				m_menuMore.getDialogHandler().resetErrorMessage();
			}
			// With no launchables yet, or a first request pending, the list is cleared and
			// requested again for type 100 on a low-priority thread; FIRST_REQUEST makes
			// handleMessage open the stored type when it arrives.
			if (m_application.getLaunchablesOwner().getLaunchables() == null || FIRST_REQUEST) {
				m_application.getLaunchablesOwner().setLaunchables(null);
				FIRST_REQUEST = true;
				Thread thread = new Thread(() -> {
					if (m_mobiService != null) {
						m_mobiService.requestLaunch(m_requestHandler, 100);
					}
				});
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		} else {
			if (m_menuItemConnect != null) {
				m_menuItemConnect.setIcon(R.drawable.connect);
				m_menuItemConnect.setTitle(getString(R.string.records_menu_connect));
			}
		}
	}

	/**
	 * Shows the presence status while connected; with the new status system active, that status is
	 * first mapped to the legacy values. A legacy value outside the three cases keeps the previous
	 * background.
	 */
	private void setConnectedIcon(boolean p_Connected) {
		ImageView connectedIcon = findViewById(R.id.connected_icon);
		if (p_Connected) {
			final PresenceOwner presenceOwner = NApplication.CONTEXT.getPresenceOwner();
			LegacyPresenceStatus legacyStatus =  presenceOwner.getCurrentLegacyStatus();
			if (presenceOwner.isNewStatusSystemActive()) {
				legacyStatus = presenceOwner.getCurrentStatusMappedToLegacy();
			}
			switch (legacyStatus) {
				case NVAway:
					connectedIcon.setBackgroundResource(R.drawable.btn_newvoice_away);
					break;
				case NVAvailable:
					connectedIcon.setBackgroundResource(R.drawable.btn_newvoice_connected);
					break;
				case NVNotAvailable:
					connectedIcon.setBackgroundResource(R.drawable.btn_newvoice_not_available);
					break;
			}
		} else {
			connectedIcon.setBackgroundResource(R.drawable.settings_small_notconnected);
		}
	}
	
	public boolean isTracing() {
		return m_IsTracing;
	}
	
	public CameraHandler getCamHandler() {
		return m_CamHandler;
	}

	@Override
	public MobiService getMobiService() {
		return m_mobiService;
	}

	@Override
	public NApplication getNApplication() {
		return m_application;
	}

	@Override
	public void onRefresh() {
		restartApp();
	}

	/**
	 * Schedules RecordsActivity to start 100 ms from now, then exits the process.
	 * FLAG_CANCEL_CURRENT replaces a pending restart with the same request code, and
	 * FLAG_IMMUTABLE is required from Android 12.
	 */
	private void restartApp() {
		Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
		int mPendingIntentId = 9357;
		PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		if (mgr != null) {
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		}
		System.exit(0);
	}

	@Override
	public void onLaunchCall(String p_RecallNumber, boolean p_isRecall) {
		m_menuMore.getCallHandler().launchCall(p_RecallNumber, p_isRecall);
	}

	@Override
	public void onSIPUsageChanged(boolean p_UseSIP) {
		m_bUseSIP = p_UseSIP;
	}

	@Override
	public void onRequestLaunch(int launchType) {
		requestLaunch(launchType);
	}

	@Override
	public void onLaunchAlarm(MSGLaunchables.Launch launch, int launchType) {
		launchAlarm(launch, launchType);
	}

	@Override
	public void onLaunchTask(MSGLaunchables.Launch launch, int launchType) {
		launchTask(launch, launchType);
	}

	@Override
	public void onLaunchAlarmforCamera(MSGLaunchables.Launch launch) {
		launchAlarmForCamera(launch);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every start for a result sets the inherited m_bDonotSendBackground flag first.
		m_bDonotSendBackground = true;
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Tells onActivityResult which launch list a camera-key picture flow returns to.
	 */
	private enum LaunchWithPicture {
		NO_PICTURE, ALARM_WITH_PICTURE, TASK_WITH_PICTURE
	}

	/**
	 * a popup will be shown using generated mac address to add it on gui interface
	 */
	private void showConfigurationDialog() {
		// Shows the device MAC address as the ID to configure, keeps the screen on and closes
		// itself after 20 seconds.
		String macAddress = DeviceUtils.getMACAddress(null);

		final ADialog dialog = new ADialog(this);
		dialog.setTitle(getString(R.string.config_ready));
		dialog.setMessage(getString(R.string.please_config_id) + " " + macAddress + ", "
				+ getString(R.string.tap_on_continue));
		dialog.setType(ADialog.Type.alert);
		dialog.setButton(getString(R.string.dialog_about_ok), (View v) -> dialog.dismiss());

		dialog.keepScreenOn();
		dialog.setTimeout(20L, R.string.records_menu_connect);

		// after displaying dialog, then connect to given server
		dialog.setDialogInterface(() -> m_mobiService.connect());
		dialog.show();
	}

	public void showAlarmsLaunchDialog() {
		// Opens the launch menu with type 100, the type used for alert lists.
		m_menuMore.getLaunchMenu().showLaunchDialog(100);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	public DrawerLayout getDrawer() {
		return mDrawer;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The accessibility check runs on every result. A granted 124, the phone state request,
		// generates the crypto key and then removes and writes the app files again; unknown codes
		// go to super.
		MobicallAccessibilityService.requestRedButtonAccessibilityPermissionIfNecessary(this);

		switch (requestCode) {
			case 123:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					L.d("We can now access external storage");
				}
				else {
					L.d("Can't access external storage");
				}
				break;
			case 124:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					L.d("MCALL", "We can now read phone state");
					FileHandler.generateCryptoKey(this);
					m_application.removeFiles();
					m_application.saveFiles();
				}
				else {
					L.d("MCALL", "Can't read phone state");
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}


	/**
	 * Grabs a Flic button at most once per instance when useFlicButton is set; without the Flic
	 * app a toast appears and the io.flic.app store page opens. The grab result arrives in
	 * onActivityResult.
	 */
	void grabFlicButton() {
		if (m_sharedPreferences.getBoolean("useFlicButton", false)) {
			if (!mFlicButtonGrabbed) {
				L.d("Attempting to grab Flic Button...");
				try {
					FlicManager.getInstance(this, flicManager -> flicManager.initiateGrabButton(this));
				} catch (FlicAppNotInstalledException err) {
					L.d("Error when grabbing Flic button: " + err);
					Toast.makeText(this, R.string.flic_app_not_installed, Toast.LENGTH_SHORT).show();
					Utils.openGooglePlay("io.flic.app", this);
				}
			}
		}
	}

	private void sendNFCTagInformation(String pNDEFData) {
		// Needs a bound service; handleIntent and updateConnection call it only while connected.
		m_mobiService.sendNFCTagInformation(pNDEFData);
		
		Toast.makeText(this, getString(R.string.nfc_tag_send) + " " + pNDEFData, Toast.LENGTH_LONG).show();
	}
	
	private void handleIntent(Intent pIntent) {
		// Handles NFC and FCM intents, from onCreate and onNewIntent.
		String action = pIntent.getAction();
		L.v("MCALL", "Handle intentAction: " + action);
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			String type = pIntent.getType();
			if (MIME_TEXT_PLAIN.equals(type)) {
				Tag tag = pIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// The reader runs asynchronously; its result is sent at once when connected,
				// otherwise kept in mPendingNFCData, replacing any earlier one.
				new NdefReaderTask().setCallback(pNDEFData -> {
					// check if connected with mobi-server
					if (m_mobiService == null || !m_mobiService.isConnectedToAnyServer()) {
						mPendingNFCData = pNDEFData;
					} else {
						// send NDEF data
						sendNFCTagInformation(pNDEFData);
					}
				}).execute(tag);
			} else {
				L.d("MCALL", "Wrong mime type: " + type);
			}
		}
		else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tag = pIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// A missing tag gives an empty tech list, so nothing is read.
			String[] techList = tag == null ? new String[]{} : tag.getTechList();
			String searchedTech = Ndef.class.getName();
			
			for (String tech : techList) {
				if (searchedTech.equals(tech)) {
					new NdefReaderTask().execute(tag);
					break;
				}
			}
		}
		else if ("at.newvoice.mobicall.NEW_FCM_MESSAGE".equals(action)) {
			if (pIntent.getExtras() != null) {
				final String fcmMessage = pIntent.getExtras().getString("NEW_FCM_MESSAGE_KEY", null);
				if (fcmMessage != null) {
					// wait a bit for the UI thread to recover from the busy state after opening a system dialog
					new Handler().postDelayed(() -> {
						FcmMessagingService.processFcmMessage(this, fcmMessage);
					}, 500);
				}
			}
			// Action and extra are removed from the stored intent so the same message is not
			// processed again, e.g. when the activity is recreated with this intent.
			Intent intent = getIntent();
			intent.setAction(null);
			intent.removeExtra("NEW_FCM_MESSAGE_KEY");
			setIntent(intent);
		}
	}

	/**
	 * Static accessors for the flag every instance shares.
	 */
	public static boolean isShowingOpenTaskList() {
		return showOpenTaskList;
	}

	public static void setShowingOpenTaskList(boolean value) {
		showOpenTaskList = value;
	}

	/**
	 * Defaults to true when the preference was never set.
	 */
	private static boolean shouldAskForDoNotDisturbPermission() {
		return NApplication.getApplicationSharedPreferences().getBoolean("useDoNotDisturb", true);
	}

	/*
	 * Shows or hides the WiFi warning icon in the header.
	 * */
	private void updateWiFiDisabledWarningIcon(boolean isWiFiDisabled) {
		if (mWiFiWarningIv != null) {
			if (isWiFiDisabled) {
				mWiFiWarningIv.setVisibility(View.GONE);
			} else {
				mWiFiWarningIv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * isBluetoothDisabled true shows the icon; STATE_ON and STATE_OFF choose its image, and any
	 * other state, such as turning on, hides it whatever the first argument is.
	 */
	public void updateBluetoothIcon(boolean isBluetoothDisabled, int bluetoothAdapterState) {
		if (mBluetoothIconIv != null) {
			if (isBluetoothDisabled) {
				mBluetoothIconIv.setVisibility(View.VISIBLE);
			} else {
				mBluetoothIconIv.setVisibility(View.GONE);
			}
			if (bluetoothAdapterState == BluetoothAdapter.STATE_ON) {
				mBluetoothIconIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bluetooth_on));
			} else if (bluetoothAdapterState == BluetoothAdapter.STATE_OFF) {
				mBluetoothIconIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bluetooth_off));
			} else {
				mBluetoothIconIv.setVisibility(View.GONE);
			}

		}
	}
	/**
	 * Runs on every resume and on each restrictions-changed broadcast.
	 */
	private void resolveMdmRestrictions() {
		NApplication.CONTEXT.getRemoteConfigOwner().processManifestRestrictions(this);
	}
}
