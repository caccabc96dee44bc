/*
 * Main inbox screen. It lists stored alarm and task records and lets the user sort, filter, open
 * and delete them. It also launches alarms, tasks, calls and camera alarms through a bound
 * MobiService. Records come from the NApplication settings, are ordered in adjustSorting and are
 * handed to MSGListAdapterLoader; broadcasts, preference changes, NFC and FCM intents, hardware
 * keys and MDM restrictions all feed back into the same list, drawer menu and connection icon. The
 * service reference arrives asynchronously in m_serviceConnection, which also builds the MenuMore
 * drawer on its first call, and server replies come back as Message codes to handleMessage through
 * m_requestHandler.
 */
package at.newvoice.mobicall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import at.newvoice.mobicall.adapter.MSGListAdapter;
import at.newvoice.mobicall.adapter.MSGListAdapterLoader;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.LaunchAlertDialog;
import at.newvoice.mobicall.dialogs.LaunchDialog;
import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobicall.model.LocalKeyModel;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.nfc.NdefReaderTask;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGRequestLaunch;
import at.newvoice.mobicall.records.MSGRequestLaunch.Launch;
import at.newvoice.mobicall.records.MSGSendAlarm;
import at.newvoice.mobicall.records.MSGSendTask;

import ch.newvoice.mobicall.beacon.BeaconService;
import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.bleButton.BleButtonService;
import ch.newvoice.mobicall.camera.CameraHandler;
import ch.newvoice.mobicall.fcm.MyFirebaseMessagingService;
import ch.newvoice.mobicall.fragment.DetailFragment;
import ch.newvoice.mobicall.handler.AboutDialogHandler;
import ch.newvoice.mobicall.handler.RequestHandler;
import ch.newvoice.mobicall.handler.WiFiDisabledPopup;
import ch.newvoice.mobicall.interfaces.IADialog;
import ch.newvoice.mobicall.interfaces.RecordsActivityInterface;
import ch.newvoice.mobicall.interfaces.TagReadCallback;
import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.menuhandler.MenuMore;
import ch.newvoice.mobicall.settings.ClientIdDialog;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.AutoResizeTextView;
import ch.newvoice.mobicall.util.ManDownUtil;
import ch.newvoice.mobicall.util.RemoteConfig;
import ch.newvoice.mobicall.util.StatusHandler;
import ch.newvoice.mobicall.util.nvLocation;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import io.flic.lib.FlicAppNotInstalledException;
import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;
import io.flic.lib.FlicManagerInitializedCallback;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class RecordsActivity extends FullScreenActivity implements RecordsActivityInterface, PopupMenu.OnMenuItemClickListener {

    /**
     * Static, so the first-request state outlives any single activity instance. updateConnection
     * and disconnectAndReconnectToServer set it to true, and it is cleared once the first alert
     * list arrives in handleMessage.
     */
    public static boolean FIRST_REQUEST = false;
    /**
     * Launch type the user chose while the first list request was still pending; -1 means none was
     * chosen. requestLaunch stores the type here instead of sending a second request, and the
     * ALERTREQUEST_RECEIVED branch opens that launch dialog when the list arrives.
     */
    public static int FIRST_REQ_TYPE = -1;
    /**
     * Broadcast action that makes the receiver show the configuration dialog, which then connects
     * to the server once it is dismissed.
     */
    public static final String CONFIGURATION_READY = "NV_CONFIGURATION_READY";
    /**
     * Request code for the contact picker; onActivityResult reads the picked contact's first phone
     * number and starts a call with it.
     */
    public static final int PICK_CONTACT = 1;
    /* Preference key: show only unread alarms */
    private static final String SHOW_UNREAD_ALARMS_KEY = "showOnlyUnreadAlarms";
    /* Receive Replies from Server */
    public static final int ALERTREQUEST_DONE = 102;
    /**
     * Reply codes 101 to 108 are the Message.what values that handleMessage switches on;
     * m_requestHandler travels with each request so that the replies reach this activity. FAILED
     * closes the process dialog, while SENT and SENDERROR only show toasts.
     */
    public static final int ALERTREQUEST_FAILED = 101;
    public static final int ALERTREQUEST_RECEIVED = 103;
    public static final int ALERTREQUEST_SENT = 104;
    public static final int ALERTREQUEST_SENDERROR = 105;
    /**
     * Call request replies only show a toast in handleMessage, one message per outcome.
     */
    public static final int CALLTREQUEST_SENT = 106;
    public static final int CALLTREQUEST_SENDERROR = 107;
    public static final int CALLTREQUEST_SEND_SERVER_FAIL = 108;
    /* Request Task */
    public static final int TASKREQUEST_DONE = 109;
    /**
     * Task request replies: FAILED closes the process dialog, and RECEIVED stores the returned
     * launch list before opening its launch dialog.
     */
    public static final int TASKREQUEST_FAILED = 110;
    public static final int TASKREQUEST_RECEIVED = 111;
    /**
     * Read by the alarm dialog's cancel button: when it is true, the flag is cleared and the
     * launch menu is not reopened.
     */
    private static boolean m_bHardwareKey = false;
    /****
     * Play Services Code
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Default alert server port, used when the ebAlertServerPort preference is absent.
     */
    public static final String ALERT_SERVER_PORT = "5521";
    /**
     * Camera codes 112 to 114 and TAE codes 115 to 119 share the handleMessage switch with the
     * other reply codes, so all of them must stay distinct. The two button constants below reuse
     * 112 and 113 without conflict, because they are compared against key codes, not against
     * Message.what.
     */
    public static final int CAMERAREQUEST_DONE = 112;
    public static final int CAMERAREQUEST_FAILED = 113;
    public static final int CAMERAREQUEST_RECEIVED = 114;
    public static final int TAEREQUEST_DONE = 115;
    public static final int TAEREQUEST_FAILED = 116;
    public static final int TAEREQUEST_RECEIVED = 117;
    public static final int TAEREQUEST_SENT = 118;
    public static final int TAEREQUEST_SENDERROR = 119;
    /**
     * Separator inside a launch KEY: launchTask(Launch, int) uses only the text after the last
     * divider as the task subject.
     */
    public static final String SUB_MENU_DIVIDER = "=>";
    /**
     * Compared against key codes in onKeyDown and parseKey; each button runs through doAction with
     * its own pair of short and long preference keys.
     */
    private static final int TOUGHSHIELD_EMERGENCY_BUTTON = 112;
    private static final int TOUGHSHIELD_PTT_BUTTON = 113;
    /**
     * MIME type accepted by the NDEF foreground-dispatch filter and by handleIntent; NDEF intents
     * of any other type are logged and ignored.
     */
    public final static String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Static flag read in onResume while the special HBA features are on. When it is true,
     * OpenTasksActivity opens once and the flag is cleared. onStop sets it back, so the next
     * return to the foreground opens the task list again.
     */
    private static boolean showOpenTaskList = true;
    /* sorting values for records list */
    protected final static int SORTED_INITIAL = 0;
    protected final static int SORTED_TYPE = 1;
    protected final static int SORTED_RECEIVED = 2;
    protected final static int SORTED_SUBJECT = 3;
    /**
     * Updated by the drawer listener. It decides which way openCloseDrawer moves the drawer and
     * which icon state onDrawerStateChanged sets.
     */
    private boolean isDrawerOpened;
    private ImageView mBluetoothIconIv = null;
    private ImageView mWiFiWarningIv = null;
    private nvLocation m_Location;
    /* take picture for attachment */
    private Uri m_lastAttachmentImageFile;
    /**
     * Records which launch, if any, the next picture result belongs to. doCameraAction sets it
     * before the photo options open, onActivityResult uses it to reopen the matching list, and a
     * completed send resets it to NO_PICTURE.
     */
    LaunchWithPicture m_pictureLaunch = LaunchWithPicture.NO_PICTURE;
    private LaunchDialog m_ltd;
    /**
     * Current sort column, one of the SORTED_ values. m_bsortedUP starts false, which lists the
     * newest records first under the default column.
     */
    private int m_sortedValue;
    private boolean m_bsortedUP;
    private Switch readUnreadSwitch;
    private Drawable m_sortedUp;
    private Drawable m_sortedDown;
    private Button m_sortType;
    private Button m_sortSubject;
    private Button m_sortReceived;
    /**
     * Handler passed with every launch and send request; handleMessage interprets the reply codes.
     */
    private RequestHandler m_requestHandler = new RequestHandler(this);
    /**
     * Set only in onServiceConnected and cleared only in onServiceDisconnected. Unbinding in
     * onPause does not clear it, so after the first binding the field keeps the last service
     * reference it received.
     */
    private MobiService m_mobiService;
    /**
     * True after bindService has been called, so doUnbindService unbinds at most once per bind.
     * The connect menu item also requires it before acting.
     */
    private boolean m_IsBound;
    private NApplication m_application;
    private Vibrator m_vibrator;
    private MenuItem m_menuItemConnect;
    private ListView m_listView;
    private SharedPreferences m_sharedPreferences;
    private ImageView m_btnSettings;
    private SIPService m_SIPclient = SIPService.getInstance();
    private String m_serverAddress;
    /* Alert server related attributes */
    private String m_alertserverAddress;
    private String m_serverPort;
    private String m_clientID;
    /**
     * Last launch list from the server, also stored on the application. doAction, launchAlarmbyKey
     * and getLastLaunchRequest read it, and updateConnection treats null as a reason to request a
     * fresh list.
     */
    private MSGRequestLaunch m_lastLaunchRequest;
    private NotificationManager m_notificationManager;
    private boolean m_bSIPenabled;
    /**
     * Set in onResume from the detail_frag fragment. When it is null, a selected record opens
     * DetailActivity instead of being shown in place.
     */
    private DetailFragment m_detailFragment;
    private RelativeLayout m_layoutNoRecords;
    /**
     * SIP choice reported through onSIPUsageChanged; it is used when calling a contact picked in
     * onActivityResult.
     */
    private boolean m_bUseSIP;
    /**
     * Set by launchAlarmforCamera so that the next ALERTREQUEST_SENT reply shows no toast. The
     * first SENT or SENDERROR reply clears it again.
     */
    private boolean m_bSendSilentAlarm;
    /**
     * Set in onKeyDown when a tracked key repeats: after more than 20 repeats for volume keys,
     * after any repeat for the camera, back and button keys. parseKey and doAction read it on key
     * up to choose the long-press action, then reset it.
     */
    private boolean m_bKeyLongPress;
    private CameraHandler m_CamHandler;
    /**
     * True only between onCreate and the first onResume, which then builds the CameraHandler
     * instead of running init a second time.
     */
    private boolean m_bFirstRun;
    /**
     * True while the list shows one alarm's escalations instead of the inbox. Back, the drawer
     * button and the refresh broadcast return to the main list, and init returns at once while it
     * is set.
     */
    private boolean m_showEscalation;
    private boolean m_IsTracing;
    private ManDownUtil mManDownUtil;
    private ADialog mNFCEnableDialog;
    private NfcAdapter mNfcAdapter;
    /**
     * Text of the last NFC tag read while no server was connected. Only the most recent tag is
     * kept, and updateConnection sends it once a connection exists.
     */
    private String mPendingNFCData;
    private ClientIdDialog mClientIdDialog;

    /**
     * LaunchMenu
     */
    private MenuMore m_menuMore;

    /**
     * Handles app broadcasts while the activity is resumed: it is registered in onResume and
     * removed in onPause. Actions without a case here do nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("MCALL", "RecordsActivity onReceive: " + action);

            if (action != null) {
                switch (action) {
                    // The refresh first returns to the main list, which closes any escalation
                    // view, and then asks the current adapter to redraw.
                    case "NV_MESAGE_RECORDS_REFRESH":
                        showMainList();
                        if (m_listView != null) {
                            MSGListAdapter adapter = (MSGListAdapter) m_listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // The escalation refresh only redraws the current adapter, so whichever list
                    // is shown stays in place.
                    case "NV_MESAGE_RECORDS_REFRESH_ESCALATIONS":
                        if (m_listView != null) {
                            MSGListAdapter adapter = (MSGListAdapter) m_listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case CONFIGURATION_READY:
                        showConfigurationDialog();
                        break;
                    // The LWP start and stop actions update MenuMore's state and set the drawer
                    // adapter again so the drawer reflects the change.
                    case "at.newvoice.mobicall.INTENT_ACTION_START_LWP":
                        if (m_menuMore != null) {
                            m_menuMore.setLWPActive();
                            mMenuList.setAdapter(m_menuMore.getMainAdapter());
                        }
                        break;
                    case "at.newvoice.mobicall.INTENT_ACTION_STOP_LWP":
                        if (m_menuMore != null) {
                            m_menuMore.setLWPInactive();
                            mMenuList.setAdapter(m_menuMore.getMainAdapter());
                        }
                        break;
                    // Starts the outgoing queue only when something is queued and the service
                    // reports a connection; otherwise the broadcast does nothing.
                    case "ACTION_SEND_UPDATES_TO_SERVER":
                        if (NApplication.OUTGOING_Q.size() > 0) {
                            if (m_mobiService != null) {
                                if (m_mobiService.isConnectedToAnyServer()) {
                                    m_mobiService.startOutgoingProcess();
                                }
                            }
                        }
                        break;
                    // Both actions redraw the header icon from the current status and rebuild the
                    // drawer menu.
                    case "ACTION_UPDATE_CONNECTION_STATUS_ICONE":
                    case "at.newvoice.mobicall.INTENT_REFRESH_DRAWER_ITEMS":
                        setBtnSettings(true);
                        if (m_menuMore != null) {
                            m_menuMore.reloadMenuMore();
                            mMenuList.setAdapter(m_menuMore.getMainAdapter());
                        }
                        break;
                    // Permission requests from elsewhere in the app use the same rationale strings
                    // and request codes as requestPermissions, so onRequestPermissionsResult
                    // handles both paths alike. The features overview dialog is closed afterwards,
                    // even when the extra is missing or names an unknown permission.
                    case "at.newvoice.mobicall.INTENT_ACTION_REQUEST_PERMISSION":
                        String permissionToAsk = intent.getStringExtra("at.newvoice.mobicall.INTENT_ACTION_PERMISSION_EXTRA");
                        if (permissionToAsk != null) {
                            switch (permissionToAsk) {
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    requestPermission(permissionToAsk, R.string.permission_external_storage, 123);
                                    break;
                                case Manifest.permission.READ_PHONE_STATE:
                                    requestPermission(permissionToAsk, R.string.permission_access_phone, 124);
                                    break;
                                case Manifest.permission.CAMERA:
                                    requestPermission(permissionToAsk, R.string.permission_access_camera, 126);
                                    break;
                                case Manifest.permission.READ_CONTACTS:
                                    requestPermission(permissionToAsk, R.string.permission_access_contacts, 127);
                                    break;
                                case Manifest.permission.ACCESS_FINE_LOCATION:
                                    requestPermission(permissionToAsk, R.string.permission_access_location, 128);
                                    break;
                                case Manifest.permission.RECORD_AUDIO:
                                    requestPermission(permissionToAsk, R.string.permission_access_microhpone, 129);
                                    break;
                                case Manifest.permission.SYSTEM_ALERT_WINDOW:
                                    requestPermission(permissionToAsk, R.string.permission_access_overlay, 130);
                                    break;
                                // Do Not Disturb access is not a runtime permission, so the system
                                // request screen is opened instead. This happens only on API 23
                                // and later, and only when access is not yet granted.
                                case "DO_NOT_DISTURB":
                                    if (ch.newvoice.mobicall.util.Utils.shouldAskForDoNotDisturbPermission()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && m_notificationManager != null && !m_notificationManager.isNotificationPolicyAccessGranted()) {
                                            Log.i("MCALL", "Request permission to change Do Not Disturb State!");
                                            ch.newvoice.mobicall.util.Utils.showDoNotDisturbPermissionRequest(RecordsActivity.this);
                                        }
                                    } else {
                                        Log.e("MCALL", "Do not disturb permission not enabled in App settings.");
                                    }
                                    break;
                                // Bluetooth and NFC are switched on through helper calls rather
                                // than through a permission dialog.
                                case Manifest.permission.BLUETOOTH:
                                    ch.newvoice.mobicall.util.Utils.enableBluetooth(getApplicationContext());
                                    break;
                                case Manifest.permission.NFC:
                                    ch.newvoice.mobicall.util.Utils.enableNfc(getApplicationContext());
                                    break;
                            }
                        }
                        if (m_menuMore != null) {
                            m_menuMore.dismissFeaturesOverviewDialog();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Applies the MDM restrictions again whenever the system reports that the app's restrictions
     * have changed. It is registered in onStart and removed in onStop.
     */
    private BroadcastReceiver mRestrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resolveRestrictions();
        }
    };

    /*
     * Get version of application
     */
    private static int getAppVersion(Context context) {
        // Returns the versionCode of the app's own package. Looking up its own name should always
        // succeed, so a NameNotFoundException is rethrown as a RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Routes NFC intents to this activity while it is in the foreground. The pending intent
     * targets the same activity class with FLAG_ACTIVITY_SINGLE_TOP, so a tag read arrives through
     * onNewIntent instead of starting a new instance. Three filters are set: NDEF with text/plain
     * data, any TAG discovery and any TECH discovery, with a null tech list. onResume calls this
     * method, and onPause undoes it through stopForegroundDispatch.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        IntentFilter[] filters = new IntentFilter[3];

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        filters[1] = new IntentFilter();
        filters[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[1].addCategory(Intent.CATEGORY_DEFAULT);
        filters[2] = new IntentFilter();
        filters[2].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        // addDataType throws only for a malformed MIME string, so with the fixed constant here the
        // RuntimeException is a guard rather than an expected path.
        try {
            filters[0].addDataType(MIME_TEXT_PLAIN);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("Check your mime type.");
        }
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, null);
    }

    /**
     * Must be paired with setupForegroundDispatch; the platform requires dispatch to be disabled
     * before the activity leaves the foreground, which onPause does.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. Permissions are requested before the layout is set. init
        // needs m_application. grabFlicButton, startNFC and the Do Not Disturb check read
        // m_sharedPreferences and m_notificationManager, which init sets.
        Log.v("MCALL", "RecordsActivity onCreate!");
        super.onCreate(savedInstanceState);
        requestPermissions();
        // requestWindowFeature must run before setContentView, because the platform throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title));
        setContentView(R.layout.records_activity);

        mDrawer = findViewById(R.id.drawer_layout);
        mMenuList = findViewById(R.id.sliding_menu_list);
        mMaterialMenu = findViewById(R.id.btn_drawer_open);
        mMaterialMenu.setVisibility(View.VISIBLE);
        mHeaderTitle = findViewById(R.id.tv_title);

        // The listener keeps isDrawerOpened and the menu icon in step with the drawer's real
        // state.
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
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // While the drawer is open the offset is mirrored as 2 - slideOffset; for example,
                // a slide offset of 0.25 during closing gives a transformation offset of 1.75.
                mMaterialMenu.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW, isDrawerOpened ? 2 - slideOffset : slideOffset);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpened = false;
            }
        });
        ImageButton butto = findViewById(R.id.btn_menu_open);
        butto.setVisibility(View.VISIBLE);
        m_ivSortOpener = (ImageView) findViewById(R.id.btn_toolbar_open);

        m_layoutSort = (LinearLayout) findViewById(R.id.linearLayoutSort);

        Animation animation = ch.newvoice.mobicall.util.Utils.setSlidingAnimation(m_layoutSort, 250);

        // Sort bar toggle: the arrow rotates from 180 to 0 degrees when hiding the bar and from 0
        // to 180 when showing it. Both rotations take 250 ms and use the same slide animation.
        m_ivSortOpener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_layoutSort.getVisibility() == View.VISIBLE) {
                    ch.newvoice.mobicall.util.Utils.rotateResource(m_ivSortOpener, R.drawable.arrow_up, 250, 180, 0);
                    m_layoutSort.startAnimation(animation);
                    m_layoutSort.setVisibility(View.GONE);
                } else {
                    ch.newvoice.mobicall.util.Utils.rotateResource(m_ivSortOpener, R.drawable.arrow_up, 250, 0, 180);
                    m_layoutSort.startAnimation(animation);
                    m_layoutSort.setVisibility(View.VISIBLE);
                }
            }
        });
        m_vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        m_application = (NApplication) getApplication();
        m_Location = new nvLocation(this, m_application);
        // The flag is set after init so that the first onResume does not run init a second time.
        init();
        m_bFirstRun = true;
        grabFlicButton();

        if (m_sharedPreferences.getBoolean("cbEnableNFC", false)) {
            startNFC();
        }
        // The launching intent is handled too, so an NFC or FCM intent that started the activity
        // is processed, and not only intents arriving later through onNewIntent.
        handleIntent(getIntent());
        // The battery optimization exemption is asked for only on API 23 and later, and only while
        // the preference allows it. The dialog switches the preference off when the system screen
        // is not available.
        if (m_sharedPreferences.getBoolean("cbAllowBatteryOptimizations", true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    showBatteryOptimizationDialog();
                }
            }
        } else {
            Log.e("MCALL", "Battery optimization permission not enabled in App settings.");
        }

        if (ch.newvoice.mobicall.util.Utils.shouldAskForDoNotDisturbPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && m_notificationManager != null && !m_notificationManager.isNotificationPolicyAccessGranted()) {
                Log.i("MCALL", "Request permission to change Do Not Disturb State!");
                ch.newvoice.mobicall.util.Utils.showDoNotDisturbPermissionRequest(RecordsActivity.this);
            }
        } else {
            Log.e("MCALL", "Do not disturb permission not enabled in App settings.");
        }
    }

    /**
     * For the matched manufacturer and device names, compared without case, it asks the user to
     * enable the app's accessibility service when that service is off. Other devices skip the
     * check. onKeyDown calls this for its two special key codes.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void checkForXCoverButton() {

        if ((Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                (Build.DEVICE.equalsIgnoreCase("xcover4lte") || Build.DEVICE.equalsIgnoreCase("xcover3velte") || Build.DEVICE.equalsIgnoreCase("xcover4s"))) ||
                Build.MANUFACTURER.equalsIgnoreCase("Spectralink")) {

            if (!ch.newvoice.mobicall.util.Utils.isAccessibilityEnabled(m_application, MobicallAccessibilityService.getServiceFullName(m_application))) {

                Log.i("MCALL", "Request permission to use Accessibility Service for " + Build.MANUFACTURER + " " + Build.DEVICE + " Button!");
                ch.newvoice.mobicall.util.Utils.showAccessibilityPermissionRequest(RecordsActivity.this, Build.MANUFACTURER + " " + Build.DEVICE);
            }
        }
    }

    /**
     * Checks each runtime permission and queues every one not yet granted through addPermission,
     * with its rationale string and request code: 123 to 130, skipping 125. requestPermissionList
     * is called once, after all checks are done.
     */
    private void requestPermissions(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, 123);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            addPermission(Manifest.permission.READ_PHONE_STATE, R.string.permission_access_phone, 124);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            addPermission(Manifest.permission.CAMERA, R.string.permission_access_camera, 126);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            addPermission(Manifest.permission.READ_CONTACTS, R.string.permission_access_contacts, 127);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            addPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_location, 128);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            addPermission(Manifest.permission.RECORD_AUDIO, R.string.permission_access_microhpone, 129);
        }

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
            addPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.permission_access_overlay, 130);
        }

        requestPermissionList();
    }

    /**
     * Looks up the default NFC adapter. When one exists but is switched off, it offers to open the
     * NFC settings, or the wireless settings below API 16. On a device without NFC, mNfcAdapter
     * stays null, so onResume and onPause skip foreground dispatch.
     */
    private void startNFC() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {

            mNFCEnableDialog = new ADialog(this);
            mNFCEnableDialog.setTitle(getString(R.string.nfc_enable_title));
            mNFCEnableDialog.setMessage(getString(R.string.nfc_enable_sum));
            mNFCEnableDialog.setType(ADialog.Type.question);
            mNFCEnableDialog.setIcon(R.drawable.rejected);
            mNFCEnableDialog.setButton(getString(R.string.dialog_btn_ok), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                    } else {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                    }
                    mNFCEnableDialog.dismiss();

                }

            });

            mNFCEnableDialog.setButton2(getString(R.string.dialog_btn_cancle), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mNFCEnableDialog.dismiss();
                }
            });

            mNFCEnableDialog.show();
        }
    }

    /**
     * Returns true only when Google Play services report SUCCESS; any other result returns false.
     * For a user-resolvable error, the library's error dialog is also shown. That dialog is posted
     * with runOnUiThread, so the method may be called from a worker thread.
     */
    public boolean checkGooglePlayServices() {

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        final int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        googleAPI.getErrorDialog(RecordsActivity.this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });

            }

            return false;
        }

        return true;

    }

    /**
     * Builds or rebuilds the screen state. It loads the stored files, reads preferences, binds
     * header views and list listeners, reloads the list, starts the app service, and refreshes the
     * icons and server settings. It is called from onCreate, from onResume after the first run,
     * after a sort change and after all records are removed. While an escalation list is shown it
     * returns at once, leaving that list and all state untouched.
     */
    public void init() {

        if (m_showEscalation) {
            return;
        }

        m_application.loadFiles(false);
        m_application.loadBeaconsFile(false);

        m_sharedPreferences = NApplication.getApplicationSharedPreferences();
        m_lastLaunchRequest = m_application.getRequestedAlarms();
        m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Every notification of the app is cleared each time the screen is rebuilt.
        if (m_notificationManager != null) {
            m_notificationManager.cancelAll();
        }

        /*
         * Bluetooth ImageView in actionBar
         */
        mBluetoothIconIv = findViewById(R.id.bluetooth_on_off_actionbar);
        mWiFiWarningIv = findViewById(R.id.wifi_on_off_actionbar);

        /*
         * Header text and icon, if connected
         */
        m_btnSettings = findViewById(R.id.btn_head_newvoice);
        setBtnSettings(false);
        // The header button opens settings only while showSettingsMenuItem is on; otherwise taps
        // on it are ignored.
        m_btnSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean showSettingsIcon = m_sharedPreferences.getBoolean("showSettingsMenuItem", true);

                if (showSettingsIcon) {

                    m_vibrator.vibrate(50);

                    Intent intent = new Intent(RecordsActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            }
        });

        m_listView = findViewById(R.id.records_message_list);
        readUnreadSwitch = findViewById(R.id.switch_show_unreaded_alarms);
        // The list is filled before the switch listener is attached, so this first load does not
        // write the switch state to preferences.
        applyAdapterToListView();

        // Toggling the switch saves the choice under SHOW_UNREAD_ALARMS_KEY and reloads the list;
        // onResume restores the switch from that key.
        readUnreadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_sharedPreferences.edit().putBoolean(SHOW_UNREAD_ALARMS_KEY, isChecked).apply();
                applyAdapterToListView();
            }
        });

        // A long press asks for confirmation before deleting; the dialog text appends the record's
        // toString to the standard message.
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String deleteMessage = getString(R.string.dialog_deleteMessage_message);
                // The item is taken from the adapter actually shown, so the record matches the row
                // the user pressed in either list mode.
                final MSGRecord record = (MSGRecord) parent.getAdapter().getItem(position);
                deleteMessage += "\n" + record.toString();

                final ADialog deleteDialog = new ADialog(RecordsActivity.this);
                deleteDialog.setTitle(getString(R.string.dialog_deleteMessage_title));
                deleteDialog.setMessage(deleteMessage);
                deleteDialog.setType(ADialog.Type.question);
                deleteDialog.setIcon(R.drawable.trash);
                deleteDialog.setButton(getString(R.string.dialog_deleteMessage_ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The record is looked up again at confirm time because records can
                        // change while the dialog is open. A record no longer stored skips the
                        // removal but still saves and refreshes.
                        int index = indexOfRecord(record);
                        if (index >= 0) {
                            Log.v("MCALL", "User removed record: " + record.toString());
                            m_application.getSettings().removeRecord(index);

                            if (m_detailFragment != null) {
                                m_detailFragment.setVisibility(View.GONE);
                            }
                        }

                        m_application.saveFiles();

                        updateViewNoRecs();

                        if (m_mobiService != null) {
                            m_mobiService.stopRingandVibration();
                        }
                        applyAdapterToListView();
                        deleteDialog.dismiss();
                    }
                });

                deleteDialog.setButton2(getString(R.string.dialog_deleteMessage_no), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });

                deleteDialog.show();

                return true;
            }
        });

        // Tap handling depends on the list mode. In unread mode the adapter item is used. In
        // escalation mode the tapped row's escalation group is loaded and the record comes from
        // getEscalatedRecord(position). Otherwise the record comes from a fresh adjustSorting
        // result at the same position, since the main list is built from that same sort.
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MSGRecord record = null;

                if (readUnreadSwitch.isChecked()) {
                    record = (MSGRecord) m_listView.getAdapter().getItem(position);
                } else if (m_showEscalation) {
                    new MSGListAdapterLoader(m_listView, m_application.getSettings().getEscalationsAndMainAlarm((MSGRecord) m_listView.getAdapter().getItem(position)), RecordsActivity.this, m_application).execute();

                    mMaterialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW);
                    m_ivSortOpener.setVisibility(View.GONE);
                    mHeaderTitle.setText(R.string.records_head_title_alert);
                    record = m_application.getSettings().getEscalatedRecord(position);
                } else {
                    record = (MSGRecord) adjustSorting().get(position);
                    // A read record with escalations opens its escalation list instead of details
                    // and returns. An unread one still continues to the popup or detail path
                    // below, even though m_showEscalation may now be true.
                    m_showEscalation = m_application.getSettings().hasEscalations(record);
                    if (m_showEscalation && !record.isUnreaded()) {
                        new MSGListAdapterLoader(m_listView, m_application.getSettings().getEscalationsAndMainAlarm(record), RecordsActivity.this, m_application).execute();

                        mMaterialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW);
                        m_ivSortOpener.setVisibility(View.GONE);
                        mHeaderTitle.setText(R.string.records_head_title_alert);
                        return;
                    }
                }

                // Unread records of any type except 4 open PopUpActivity with no timeout, unless
                // the special HBA features are on; everything else shows details. For example, an
                // unread type 2 record opens the popup, and the same record once read opens
                // details.
                boolean showPopUp = record.isUnreaded() && record.getType() != 4;
                // Do not show PopUp for unreaded Alerts while the special HBA features are enabled
                showPopUp = showPopUp && !ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled();

                if (showPopUp) {
                    Log.v("MCALL", "Open Popup for " + record.getJobID());
                    Intent intent = new Intent(RecordsActivity.this, PopUpActivity.class);
                    intent.putExtra("MSGRESPONSE", record.getNotificationID());
                    intent.putExtra("NOTIMEOUT", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Log.v("MCALL", "Show details fragment for " + record.getJobID());
                    // Without the detail fragment, details open in DetailActivity. With it, the
                    // fragment is filled in place and the record's stored index is kept so that
                    // onResume can restore it.
                    if (m_detailFragment == null) {
                        Intent intent = new Intent(RecordsActivity.this, DetailActivity.class);
                        intent.putExtra("MSGRESPONSE", record.getNotificationID());

                        startActivity(intent);
                    } else {
                        m_detailFragment.initValues();
                        m_detailFragment.setVisibility(View.VISIBLE);
                        NApplication.RECORD_LIST_SELECTED_POS = indexOfRecord(record);
                        m_detailFragment.updateDetail(record);
                    }
                }
            }
        });


        m_sortType = (Button) findViewById(R.id.records_btn_type);
        m_sortSubject = (Button) findViewById(R.id.records_btn_subject);
        m_sortReceived = (Button) findViewById(R.id.records_btn_received);

        // Both sort arrows get fixed 28 by 28 bounds because setCompoundDrawables draws only
        // drawables whose bounds are already set.
        Rect bounds = new Rect(0, 0, 28, 28);
        m_sortedUp = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_up, null);
        m_sortedDown = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down, null);
        m_sortedUp.setBounds(bounds);
        m_sortedDown.setBounds(bounds);

        m_sortType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSortStatus(m_sortType, SORTED_TYPE);
            }
        });

        m_sortSubject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSortStatus(m_sortSubject, SORTED_SUBJECT);
            }
        });

        m_sortReceived.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSortStatus(m_sortReceived, SORTED_RECEIVED);
            }
        });

        // The app service is started here. doBindService binds with no flags, so its binding only
        // connects once this started service exists.
        NApplication.startService(this);
        getWindow().getDecorView().invalidate();

        if (ch.newvoice.mobicall.util.Utils.isBluetoothEnabled()) {
            updateBluetoothIcon(true, BluetoothAdapter.STATE_ON);
        } else {
            updateBluetoothIcon(true, BluetoothAdapter.STATE_OFF);
        }

        /*
         * Get our Alert Server address and port from the SharePreferences
         */
        m_serverAddress = m_sharedPreferences.getString("ebServerIP", "");
        // An empty alert server host falls back to the master server address. For example, an
        // empty ebAlertServerHost with ebServerIP set sends alarms to the master host on
        // ebAlertServerPort, which defaults to 5521.
        m_alertserverAddress = m_sharedPreferences.getString("ebAlertServerHost", "");

        if (m_alertserverAddress.length() == 0) {
            m_alertserverAddress = m_serverAddress;
        }

        m_serverPort = m_sharedPreferences.getString("ebAlertServerPort", ALERT_SERVER_PORT);
        m_clientID = m_sharedPreferences.getString("ebClientID", "");

        m_bSIPenabled = m_sharedPreferences.getBoolean("useSIP", false);

        // The drawer is refreshed only when MenuMore already exists; on the first init it is built
        // later, in onServiceConnected.
        if (m_menuMore != null) {
            m_menuMore.reloadMenuMore();
            mMenuList.setAdapter(m_menuMore.getMainAdapter());
        }

        // When the service is not connected yet, onServiceConnected makes this same update later.
        if (m_mobiService != null) {
            updateConnection(m_mobiService.isConnectedToAnyServer());
        }

        updateViewNoRecs();

        if (ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled()) {
            doColoringForHBA();
        }

        mWiFiWarningIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new WiFiDisabledPopup(RecordsActivity.this).show();
                if (m_vibrator != null) {
                    m_vibrator.vibrate(100);
                }
            }
        });
        // The WiFi warning icon shows only when MOBICALL_DISABLED_WIFI_KEY is false; a missing key
        // counts as true and keeps the icon hidden.
        updateWiFiDisabledWarningIcon(m_sharedPreferences.getBoolean("MOBICALL_DISABLED_WIFI_KEY", true));
        Log.v("MCALL", "MobiCall running on " + ch.newvoice.mobicall.util.Utils.getDeviceName() + " with " + ch.newvoice.mobicall.util.Utils.getDeviceHeapSize() + " MB heap and Android " + Build.VERSION.RELEASE + " with screen size " + ch.newvoice.mobicall.util.Utils.getSizeName(this));
    }

    /**
     * Recolors the status bar on API 21 and later, where setStatusBarColor needs
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, and always recolors the header, for the special HBA
     * features.
     */
    private void doColoringForHBA() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(m_application, R.color.Mobi_LightBlue_StatusBar_HBA));
        }
        findViewById(R.id.header_master_layout).setBackgroundColor(ContextCompat.getColor(m_application, R.color.Mobi_LightBlue_Header_HBA));
    }

    /**
     * Loads the list asynchronously with MSGListAdapterLoader. Unread mode shows the application's
     * active unread alarms, or an empty vector when there are none. The main mode shows all
     * records and escalations in the current sort order. The no-records view is updated right away
     * from the stored data, not from the loader's result.
     */
    private void applyAdapterToListView() {
        if (readUnreadSwitch.isChecked()) {
            Vector<MSGRecord> activeUnReadAlarms = m_application.getAllActiveUnreadAlarms();
            if (activeUnReadAlarms == null) {
                activeUnReadAlarms = new Vector<>();
            }
            new MSGListAdapterLoader(m_listView, activeUnReadAlarms, this, m_application).execute();
        } else {
            Vector<MSGRecord> l_sorted = adjustSorting();
            new MSGListAdapterLoader(m_listView, l_sorted, this, m_application).execute();
        }
        updateViewNoRecs();
    }

    /**
     * Returns all records and escalations, sorted in place by the current column and direction.
     * Each comparator applies priorityCompareHelper first and the column key second. The final
     * sort wraps one comparator in Collections.reverseOrder, which swaps the arguments, so the
     * priority order is the same in both directions and only the column key flips.
     */
    private synchronized Vector<MSGRecord> adjustSorting() {
        Vector<MSGRecord> l_sorted = m_application.getSettings().getAllRecordsAndAllEscalations();

        Comparator<MSGRecord> comparatorASC = null;
        Comparator<MSGRecord> comparatorDESC = null;

        switch (m_sortedValue) {
            case SORTED_INITIAL:
            case SORTED_RECEIVED:
                comparatorASC = new Comparator<MSGRecord>() {
                    @Override
                    public int compare(MSGRecord o1, MSGRecord o2) {
                        int priCompare = priorityCompareHelper(o1, o2);
                        if (priCompare != 0) {
                            return priCompare;
                        }

                        return ((Long) o1.getTimeStamp()).compareTo(o2.getTimeStamp());
                    }
                };

                comparatorDESC = new Comparator<MSGRecord>() {
                    @Override
                    public int compare(MSGRecord o1, MSGRecord o2) {
                        int priCompare = priorityCompareHelper(o1, o2);
                        if (priCompare != 0) {
                            return priCompare;
                        }

                        return -((Long) o1.getTimeStamp()).compareTo(o2.getTimeStamp());
                    }
                };
                break;
            case SORTED_TYPE:
                comparatorASC = new Comparator<MSGRecord>() {
                    @Override
                    public int compare(MSGRecord o1, MSGRecord o2) {
                        int priCompare = priorityCompareHelper(o1, o2);
                        if (priCompare != 0) {
                            return priCompare;
                        }

                        return o1.getStatus_type().compareTo(o2.getStatus_type());
                    }
                };

                comparatorDESC = new Comparator<MSGRecord>() {
                    @Override
                    public int compare(MSGRecord o1, MSGRecord o2) {
                        int priCompare = priorityCompareHelper(o1, o2);
                        if (priCompare != 0) {
                            return priCompare;
                        }

                        return -o1.getStatus_type().compareTo(o2.getStatus_type());
                    }
                };
                break;
            case SORTED_SUBJECT:
                comparatorASC = new Comparator<MSGRecord>() {
                    @Override
                    public int compare(MSGRecord o1, MSGRecord o2) {
                        int priCompare = priorityCompareHelper(o1, o2);
                        if (priCompare != 0) {
                            return priCompare;
                        }

                        return o1.getTitle().compareTo(o2.getTitle());
                    }
                };

                comparatorDESC = new Comparator<MSGRecord>() {

                    @Override
                    public int compare(MSGRecord o1, MSGRecord o2) {
                        int priCompare = priorityCompareHelper(o1, o2);
                        if (priCompare != 0) {
                            return priCompare;
                        }

                        return -o1.getTitle().compareTo(o2.getTitle());
                    }
                };
                break;
        }
        // With m_bsortedUP false, the reversed ascending comparator puts the newest first for the
        // received column; with it true, the reversed descending one puts the oldest first. For
        // example, timestamps 10, 30, 20 become 30, 20, 10 when false and 10, 20, 30 when true. In
        // both cases unread records come before read ones, and outside HBA mode unread priority 1
        // comes before priority 2.
        Collections.sort(l_sorted, !m_bsortedUP ? Collections.reverseOrder(comparatorASC) : Collections.reverseOrder(comparatorDESC));
        return l_sorted;
    }

    /**
     * Orders two records by read state and priority for the comparators above; after the
     * reverseOrder wrap, unread records sort first. Priorities are compared only when both records
     * are unread and the special HBA features are off. Priorities are compared as strings: 1 ranks
     * over 2, and so on through 9, then 0; other values follow and are ordered by string
     * comparison. For example, between priorities 3 and 7, the 3 ends up first. Equal priorities
     * return 0, so the column key decides.
     */
    private int priorityCompareHelper(MSGRecord o1, MSGRecord o2) {
        // do not compare Priorities in the HBA Version
        if (!ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled()) {
            if (o1.isUnreaded() && o2.isUnreaded()) {
                String prio1 = o1.getPrio() + "";
                String prio2 = o2.getPrio() + "";
                if (prio1.equalsIgnoreCase(prio2)) {
                    return 0;
                } else if (prio1.equalsIgnoreCase("1")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("1")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("2")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("2")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("3")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("3")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("4")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("4")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("5")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("5")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("6")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("6")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("7")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("7")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("8")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("8")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("9")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("9")) {
                    return -1;
                } else if (prio1.equalsIgnoreCase("0")) {
                    return 1;
                } else if (prio2.equalsIgnoreCase("0")) {
                    return -1;
                } else {
                    return prio1.compareTo(prio2);
                }
            }
        }

        // Reached only unless both records are unread with HBA off, because every branch above
        // returns. When the read states differ, a read o1 gives -1 and an unread o1 gives 1.
        if (o1.isUnreaded() != o2.isUnreaded()) {
            if (!o1.isUnreaded()) {
                return -1;
            }

            return 1;
        }

        return 0;
    }

    /**
     * Linear search by reference identity (==) rather than equals over the stored records. It
     * returns -1 when the object is no longer stored, for example after it was removed.
     */
    private int indexOfRecord(MSGRecord record) {
        for (int i = 0; i < m_application.getSettings().getTotalRecords(); i++) {
            if (m_application.getSettings().getRecord(i) == record) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Requests a Launch MSG for LaunchMenu
     */
    private void requestLaunch(int launch_type) {
        // Shows the waiting dialog first. While the first list request after connecting is still
        // pending, the type is only remembered in FIRST_REQ_TYPE and handleMessage opens it when
        // the list arrives; otherwise the service requests that launch type now.
        m_menuMore.getDialogHandler().showLaunchRequestDialog();
        if (FIRST_REQUEST) {
            FIRST_REQ_TYPE = launch_type;
        } else {
            m_mobiService.requestLaunch(m_requestHandler, launch_type);
        }
    }

    /**
     * Used to set the sort Type of the message list
     */
    private void updateSortStatus(Button x_button, int x_sortValue) {
        // Clicking the active column flips the direction and its arrow. Clicking another column
        // makes it active with m_bsortedUP set to true. init then rebuilds the list in the new
        // order, except while an escalation list is shown, where init returns early and only the
        // stored sort state changes.
        if (m_sortedValue == x_sortValue) {
            // Toggle the direction
            m_bsortedUP = !m_bsortedUP;
            changeArrow(x_button);
        } else {
            setActiveSort(x_button);
        }
        m_sortedValue = x_sortValue;

        init();
    }

    /**
     * Shows the up arrow when m_bsortedUP is true and the down arrow otherwise, using the bounds
     * set in init.
     */
    private void changeArrow(Button x_arrowButton) {
        if (m_bsortedUP) {
            x_arrowButton.setCompoundDrawables(null, null, m_sortedUp, null);
        } else {
            x_arrowButton.setCompoundDrawables(null, null, m_sortedDown, null);
        }
    }

    /**
     * Marks the given sort button as active (bold, ascending arrow)
     */
    private void setActiveSort(Button x_activeSortButton) {
        // Direction is reset here, so a newly chosen column always starts with m_bsortedUP true,
        // whatever direction the previous column had.
        m_bsortedUP = true;
        Typeface l_tfBold = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        Typeface l_tfNormal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        m_sortSubject.setCompoundDrawables(null, null, null, null);
        m_sortType.setCompoundDrawables(null, null, null, null);
        m_sortReceived.setCompoundDrawables(null, null, null, null);

        x_activeSortButton.setCompoundDrawables(null, null, m_sortedUp, null);
        m_sortReceived.setTypeface(l_tfNormal);
        m_sortSubject.setTypeface(l_tfNormal);
        m_sortType.setTypeface(l_tfNormal);

        x_activeSortButton.setTypeface(l_tfBold);
    }

    /**
     * Updates the no Record Layout, if no records available
     */
    private void updateViewNoRecs() {
        // The emptiness test depends on the list mode: unread mode needs at least one unread
        // message, and the main list needs any record. When the list is empty, the sort opener and
        // bar are hidden, the no-records layout is shown and details are hidden.
        if (readUnreadSwitch.isChecked()) {
            if (m_application.getNumberOfUnreadMessages() >= 1) {
                m_ivSortOpener.setVisibility(View.VISIBLE);

                if (m_layoutNoRecords != null) {
                    m_layoutNoRecords.setVisibility(View.GONE);
                }
            } else {
                m_ivSortOpener.clearAnimation();
                m_ivSortOpener.setVisibility(View.GONE);
                m_layoutSort.setVisibility(View.GONE);

                // A ViewStub can be inflated only once and is removed from the layout afterwards,
                // so the inflated view is kept in m_layoutNoRecords and later only made visible
                // again.
                if (m_layoutNoRecords == null) {
                    ViewStub stub = (ViewStub) findViewById(R.id.no_records_import);
                    m_layoutNoRecords = (RelativeLayout) stub.inflate();
                } else {
                    m_layoutNoRecords.setVisibility(View.VISIBLE);
                }

                if (m_detailFragment != null) {
                    m_detailFragment.setVisibility(View.GONE);
                }
            }
        } else {
            if (m_application.getSettings().hasRecords()) {
                m_ivSortOpener.setVisibility(View.VISIBLE);

                if (m_layoutNoRecords != null) {
                    m_layoutNoRecords.setVisibility(View.GONE);
                }
            } else {
                m_ivSortOpener.clearAnimation();
                m_ivSortOpener.setVisibility(View.GONE);
                m_layoutSort.setVisibility(View.GONE);

                if (m_layoutNoRecords == null) {
                    ViewStub stub = (ViewStub) findViewById(R.id.no_records_import);
                    m_layoutNoRecords = (RelativeLayout) stub.inflate();
                } else {
                    m_layoutNoRecords.setVisibility(View.VISIBLE);
                }

                if (m_detailFragment != null) {
                    m_detailFragment.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restriction changes are broadcast only from API 21; onStop unregisters this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerReceiver(mRestrictionsReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        }
    }

    /**
     * Cancels the notifications and unregisters the restrictions receiver on Activity Stopping
     */
    @Override
    protected void onStop() {
        super.onStop();

        /* Cancel all shown notifications */
        m_notificationManager.cancelAll();
        // Resets the open-task flag, so the next onResume in HBA mode opens OpenTasksActivity
        // again.
        if (ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled()) {
            setShowingOpenTaskList(true);
        }
        if (mRestrictionsReceiver != null) {
            unregisterReceiver(mRestrictionsReceiver);
        }
    }

    @Override
    protected void onPause() {
        // Data is saved and the service unbound before the receiver is unregistered.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as after endApplication, so the exception is caught and logged.
        m_application.saveFiles();
        doUnbindService();
        /*
         * Unregister Receiver
         */
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException illegalargumentexception) {
            illegalargumentexception.printStackTrace();
            illegalargumentexception.printStackTrace(Log.out);
        }

        if (m_menuMore != null) {
            m_menuMore.unRegisterReceiver();
        }
        // Foreground dispatch is stopped here because it must not stay enabled while the activity
        // is paused.
        if (mNfcAdapter != null) {
            stopForegroundDispatch(this, mNfcAdapter);
        }
        super.onPause();
    }

    /**
     * Resume the the Activity, if properties are changed
     * Update the List and our current Service references, if it is necessary
     */
    @Override
    protected void onResume() {
        // Rebuilds the screen in a fixed order. It restores the selected detail and binds the
        // service, then rebuilds state and applies restrictions. It registers the receivers and
        // NFC dispatch and checks the server settings. Last, it restores the list mode and sends a
        // refresh broadcast. Steps that use the service act only when m_mobiService already holds
        // a reference, since a new binding connects asynchronously.
        m_detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_frag);

        if (m_detailFragment != null) {
            // The detail is restored only for a stored index within range; otherwise the fragment
            // is hidden and the index reset to 0. For example, index 5 with 3 records hides it.
            if (NApplication.RECORD_LIST_SELECTED_POS >= 0 && m_application.getSettings().getTotalRecords() > NApplication.RECORD_LIST_SELECTED_POS) {
                m_detailFragment.setVisibility(View.VISIBLE);
                m_detailFragment.updateDetail(m_application.getSettings().getRecord(NApplication.RECORD_LIST_SELECTED_POS));
            } else {
                m_detailFragment.setVisibility(View.GONE);
                NApplication.RECORD_LIST_SELECTED_POS = 0;
            }
        }
        doBindService();
        // The first resume after onCreate creates the CameraHandler and skips init, which onCreate
        // already ran.
        if (m_bFirstRun) {
            m_CamHandler = new CameraHandler(this);
            m_bFirstRun = false;
        } else {
            init();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resolveRestrictions();
        }
        IntentFilter filter = new IntentFilter("NV_START_CALLBACK");
        filter.addAction("NV_MESAGE_RECORDS_REFRESH");
        filter.addAction("NV_MESAGE_RECORDS_REFRESH_ESCALATIONS");
        filter.addAction(CONFIGURATION_READY);
        filter.addAction("at.newvoice.mobicall.INTENT_ACTION_START_LWP");
        filter.addAction("at.newvoice.mobicall.INTENT_ACTION_STOP_LWP");
        filter.addAction("ACTION_SEND_UPDATES_TO_SERVER");
        filter.addAction("ACTION_UPDATE_CONNECTION_STATUS_ICONE");
        filter.addAction("MOBICALL_DISABLED_WIFI_KEY");
        filter.addAction("at.newvoice.mobicall.INTENT_REFRESH_DRAWER_ITEMS");
        filter.addAction("at.newvoice.mobicall.INTENT_ACTION_REQUEST_PERMISSION");
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED delivers only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        if (m_menuMore != null) {
            m_menuMore.registerReceiver();
        }
        if (mNfcAdapter != null) {
            setupForegroundDispatch(this, mNfcAdapter);
        }

        // Trims the stored list to the configured maximum, but only when a maximum above 0 is set
        // and the service is known.
        if(m_mobiService != null) {
            if (ch.newvoice.mobicall.util.Utils.getMaxNumOfAlertsInList() > 0) {
                m_mobiService.checkForMaxListSize(ch.newvoice.mobicall.util.Utils.getMaxNumOfAlertsInList());
            }
        }

        String masterServerIP = m_sharedPreferences.getString("ebServerIP", "");
        String masterServerPort = m_sharedPreferences.getString("ebServerPort", "");
        String supervisorServerIP = m_sharedPreferences.getString("ebServerSlaveIP", "");
        String supervisorServerPort = m_sharedPreferences.getString("ebServerSlavePort", "");

        String webUsername = m_sharedPreferences.getString("webUsername", "");
        String webPassword = m_sharedPreferences.getString("webPassword", "");
        boolean hasUser = webUsername != null && !webUsername.isEmpty();
        boolean hasPass = webPassword != null && !webPassword.isEmpty();

        // A server counts as unset when its IP or its port is empty. When master and supervisor
        // are both unset, the settings chooser opens only if SHOW_CHOOSER_SETTINGS_KEY is on and
        // the known service is not connected. Otherwise, a web username without a password, or a
        // password without a username, opens the server settings dialog, at most one at a time.
        if (((masterServerIP != null && masterServerIP.isEmpty()) || (masterServerPort != null && masterServerPort.isEmpty()))
                && ((supervisorServerIP != null && supervisorServerIP.isEmpty()) || (supervisorServerPort != null && supervisorServerPort.isEmpty()))) {
            if (m_sharedPreferences.getBoolean("SHOW_CHOOSER_SETTINGS_KEY", false)) {
                if (m_mobiService != null) {
                    if (!m_mobiService.isConnectedToAnyServer()) {
                        startActivity(new Intent(this, SettingsChooserActivity.class));
                    }
                }
            }
        } else if (hasUser && !hasPass || !hasUser && hasPass) {
            // only one of username and password is set: show the server settings dialog
            if (mClientIdDialog == null) {
                mClientIdDialog = ch.newvoice.mobicall.util.Utils.getClientIdDialog(RecordsActivity.this, false, null);
                mClientIdDialog.showServerSettingsDialog();
            } else {
                if (!mClientIdDialog.isClientIdDialogShowing()) {
                    mClientIdDialog.showServerSettingsDialog();
                }
            }
        }

        // In HBA mode the unread switch is hidden and the open task list opens once per reset of
        // the flag. Elsewhere the switch is restored from the saved preference. setChecked fires
        // the listener, which saves and reloads, only when the state actually changes.
        if (ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled()) {
            // do not show switch for new and old messages on HBA version
            readUnreadSwitch.setVisibility(View.GONE);

            if (isShowingOpenTaskList()) {
                Intent intent = new Intent(this, OpenTasksActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                setShowingOpenTaskList(false);
            }
        } else if (m_sharedPreferences.getBoolean(SHOW_UNREAD_ALARMS_KEY, false)) {
            readUnreadSwitch.setChecked(true);
        } else {
            readUnreadSwitch.setChecked(false);
        }

        if (m_mobiService != null) {
            m_mobiService.setRecordsActivity(this);
        }

        // The permission dialog is closed once every requested permission has been granted.
        if (getNotGrantedPermissionsNumber() == 0) {
            dismissPermissionDialog();
        }

        super.onResume();
        // The refresh broadcast reaches the receiver registered above, which returns to the main
        // list and redraws it.
        ch.newvoice.mobicall.util.Utils.broadCastAction("NV_MESAGE_RECORDS_REFRESH");
    }

    @Override
    public void onBackPressed() {
        // Back leaves the escalation list for the main list instead of leaving the activity.
        if (m_showEscalation) {
            showMainList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unlike onPause, this call does not catch the IllegalArgumentException thrown when the
     * receiver is not registered.
     */
    public void unregisterReceivers() {
        unregisterReceiver(receiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // MenuMore's receiver is unregistered here as well as in onPause.
        if (m_menuMore != null) {
            m_menuMore.unRegisterReceiver();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only keys whose down event called startTracking get the custom handling, and only if the
        // key was not canceled. Back shows a hint toast when this activity is the task root and
        // the inbox is shown, then falls through to the default handling. Other tracked keys go to
        // parseKey, whose result says whether the key was consumed.
        if (event.isTracking() && !event.isCanceled()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isTaskRoot()) {
                    if (!m_showEscalation) {
                        Toast.makeText(this, R.string.mobi_running_background, Toast.LENGTH_LONG).show();
                    }
                }
                return super.onKeyUp(keyCode, event);
            } else {
                return parseKey(keyCode);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * onKeyDown for app specific Hardware keys
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles hardware keys in priority order. First come the two special button key codes,
        // then volume keys when useVolumeButtons is on. Next are the camera, button and back keys
        // that need long-press tracking. Last are keys configured in the button settings, which
        // trigger a man-down TAE.
        Log.d("MCALL", "Pressed -> " + keyCode);

        // These two key codes are always consumed. They only check the accessibility service setup
        // and send nothing.
        if (keyCode == 1015 || keyCode == 902) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                checkForXCoverButton();
            }
            return true;
        } else {
            boolean volShort = m_sharedPreferences.getBoolean("useVolumeButtons", false);
            boolean volUpShort = m_sharedPreferences.getBoolean("useVolumeUpShort", false);
            boolean volUpLong = m_sharedPreferences.getBoolean("useVolumeUpLong", true);
            boolean volDownShort = m_sharedPreferences.getBoolean("useVolumeDownShort", false);
            boolean volDownLong = m_sharedPreferences.getBoolean("useVolumeDownLong", true);

            // Volume keys: the first down event is consumed when the short or the long action for
            // that key is enabled and passed on when neither is; repeats are consumed only while
            // the long action is on. The long-press flag becomes true once the repeat count passes
            // 20. For example, with only useVolumeUpLong on, the press and its repeats are
            // swallowed, and releasing after 25 repeats runs the long action in parseKey.
            if (volShort) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    event.startTracking();
                    m_bKeyLongPress = event.getRepeatCount() > 20;
                    if (!volUpShort && event.getRepeatCount() == 0) {
                        if (volUpLong) {
                            return true;
                        } else {
                            return super.onKeyDown(keyCode, event);
                        }
                    } else if (volUpShort && event.getRepeatCount() == 0) {
                        return true;
                    } else if (!volUpShort && !volUpLong) {
                        return super.onKeyDown(keyCode, event);
                    } else if (!volUpLong && event.getRepeatCount() > 0) {
                        return super.onKeyDown(keyCode, event);
                    } else {
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    event.startTracking();
                    m_bKeyLongPress = event.getRepeatCount() > 20;
                    if (!volDownShort && event.getRepeatCount() == 0) {
                        if (volDownLong) {
                            return true;
                        } else {
                            return super.onKeyDown(keyCode, event);
                        }
                    } else if (volDownShort && event.getRepeatCount() == 0) {
                        return true;
                    } else if (!volDownShort && !volDownLong) {
                        return super.onKeyDown(keyCode, event);
                    } else if (!volDownLong && event.getRepeatCount() > 0) {
                        return super.onKeyDown(keyCode, event);
                    } else {
                        return true;
                    }
                }
            }

            // The camera key, only when a camera action is set, the two button codes and back are
            // tracked, so a repeat marks a long press. The key is consumed here and its action
            // runs on key up in parseKey.
            if ((keyCode == KeyEvent.KEYCODE_CAMERA
                    && hasAction("nv_settings_camera_short", "nv_settings_camera_long")) ||
                    (keyCode == TOUGHSHIELD_EMERGENCY_BUTTON) || (keyCode == TOUGHSHIELD_PTT_BUTTON)
                    || (keyCode == KeyEvent.KEYCODE_BACK)) {


                event.startTracking();

                // Return true to prevent Android from dispatching this key event
                // to other Activities, Handler, etc.
                if (event.getRepeatCount() > 0) {
                    m_bKeyLongPress = true;
                }

                return true;
            }

            // Configured keys act only on exactly the 20th repeat, so holding longer does not fire
            // again; any other key gets the default handling.
            if (NApplication.getApplicationButtonSettings().isConfigured(keyCode) && event.getRepeatCount() == 20) {
                Log.d("MCALL", "Launch Emergency Button TAE for KeyCode: " + keyCode);
                if (mManDownUtil == null) {
                    mManDownUtil = new ManDownUtil(m_application, m_mobiService);
                }
                mManDownUtil.launchDirectTAE_ManDown(100);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    /**
     * Runs the key-up action and returns whether the key was consumed; m_bKeyLongPress selects the
     * long action and is reset once it is used. Volume up launches the long or short man-down TAE
     * when that preference is on; otherwise it returns false so the system handles the key. Volume
     * down works the same way unless push-to-talk takes priority. Keys not listed here return
     * true.
     */
    private boolean parseKey(int keyCode) {
        boolean local = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                local = true;
                if (m_bKeyLongPress) {
                    m_bKeyLongPress = false;
                    if (m_sharedPreferences.getBoolean("useVolumeUpLong", true)) {
                        Log.d("MCALL", "Launch Volume UP Long Button Press TAE for KeyCode: " + keyCode);
                        if (mManDownUtil == null) {
                            mManDownUtil = new ManDownUtil(m_application, m_mobiService);
                        }
                        mManDownUtil.launchDirectTAE_ManDown(153);
                    } else {
                        local = false;
                    }
                } else if (m_sharedPreferences.getBoolean("useVolumeUpShort", false)) {
                    Log.d("MCALL", "Launch Volume UP Short Button Press TAE for KeyCode: " + keyCode);
                    if (mManDownUtil == null) {
                        mManDownUtil = new ManDownUtil(m_application, m_mobiService);
                    }
                    mManDownUtil.launchDirectTAE_ManDown(155);
                } else {
                    local = false;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                local = true;
                // With usePTTHK on, every tracked volume-down release starts PTT, and the long and
                // short TAE settings are not consulted.
                if (m_sharedPreferences.getBoolean("usePTTHK", false)) {
                    m_menuMore.getPTTMenu().startPTT();
                    local = true;
                } else if (m_bKeyLongPress) {
                    m_bKeyLongPress = false;
                    if (m_sharedPreferences.getBoolean("useVolumeDownLong", true)) {
                        Log.d("MCALL", "Launch Volume DOWN Long Button Press TAE for KeyCode: " + keyCode);
                        if (mManDownUtil == null) {
                            mManDownUtil = new ManDownUtil(m_application, m_mobiService);
                        }
                        mManDownUtil.launchDirectTAE_ManDown(154);
                    } else {
                        local = false;
                    }
                } else if (m_sharedPreferences.getBoolean("useVolumeDownShort", false)) {
                    Log.d("MCALL", "Launch Volume DOWN Short Button Press TAE for KeyCode: " + keyCode);
                    if (mManDownUtil == null) {
                        mManDownUtil = new ManDownUtil(m_application, m_mobiService);
                    }
                    mManDownUtil.launchDirectTAE_ManDown(156);
                } else {
                    local = false;
                }
                break;
            // The camera key reads nv_settings_camera_long or nv_settings_camera_short and passes
            // that string to doCameraAction, where unknown values such as NA do nothing.
            case KeyEvent.KEYCODE_CAMERA:
                if (m_bKeyLongPress) {
                    doCameraAction(m_sharedPreferences.getString("nv_settings_camera_long", "NA"));
                    m_bKeyLongPress = false;
                } else {
                    doCameraAction(m_sharedPreferences.getString("nv_settings_camera_short", "NA"));
                }
                local = true;
                break;
            case TOUGHSHIELD_EMERGENCY_BUTTON:
                local = doAction("settings_ShortEmergency", "settings_LongEmergency", null, null);
                break;
            case TOUGHSHIELD_PTT_BUTTON:
                local = doAction("settings_ShortPTT", "settings_LongPTT", null, null);
                break;
            default:
                local = true;
                break;
        }

        return local;
    }

    /**
     * True when either preference holds anything other than NA. A key that is not stored reads as
     * an empty string, so it also counts as having an action.
     */
    private boolean hasAction(String shortV, String longV) {
        return (!m_sharedPreferences.getString(longV, "").equals("NA") || !m_sharedPreferences.getString(shortV, "").equals("NA"));
    }

    /**
     * Resolves a key press to an action. The long or short preference key is chosen by
     * m_bKeyLongPress, the action type comes from the optional value keys (default alr), and the
     * stored index defaults to 0. NA only logs. alr launches the alarm at that index, and tae
     * launches the TAE at that index of the last launch list. Both need a numeric stored value,
     * because Integer.parseInt throws on anything else.
     */
    private boolean doAction(String shortV, String longV, String value, String value2) {
        String type = "alr";
        String key = shortV;
        if (m_bKeyLongPress) {
            if (value2 != null) {
                type = m_sharedPreferences.getString(value2, type);
            }
            key = longV;
        } else {
            if (value != null) {
                type = m_sharedPreferences.getString(value, type);
            }
        }
        String location = m_sharedPreferences.getString(key, "0");
        if (location.equals("NA")) {
            Log.d("MCALL", "No action is defined for this key");
        } else if (type.equals("alr")) {
            int i = Integer.parseInt(location);
            Log.d("MCALL", "Do action " + key + " id: " + i);
            launchAlarmbyKey(i);
        } else if (type.equals("tae")) {
            int i = Integer.parseInt(location);
            // The TAE path indexes m_lastLaunchRequest directly, so it needs a received launch
            // list whose TAE list is longer than the stored index.
            MSGRequestLaunch.Launch l = (MSGRequestLaunch.Launch) m_lastLaunchRequest.getTAEList().get(i);
            m_Location.launchTaeEvent(l);
        } else {
            Log.e("MCALL", "Action not parsed " + type + " key " + location);
        }
        m_bKeyLongPress = false;
        return true;
    }

    /**
     * Launches only when a launch list exists and the index is inside its alarm list. For example,
     * index 3 with three alarms shows the not-possible toast instead.
     */
    private void launchAlarmbyKey(int tae_key) {
        if (m_lastLaunchRequest == null || (m_lastLaunchRequest != null && m_lastLaunchRequest.getAlarmList().size() <= tae_key)) {
            Toast.makeText(this, R.string.alarm_not_possible_launch, Toast.LENGTH_LONG).show();
        } else {
            m_mobiService.launchAlarmDirect(tae_key);
        }
    }

    /**
     * LAP and LTP prepare a new image file URI, open the photo options and record whether an alarm
     * or a task should follow, so that onActivityResult can reopen the matching list. LA and LT
     * open the dynamic launch lists 100 and 101 directly.
     */
    private void doCameraAction(String CameraAction) {

        switch (CameraAction) {
            case "LAP":
                m_lastAttachmentImageFile = ch.newvoice.mobicall.util.Utils.getOutputImageFileUri(this);
                ch.newvoice.mobicall.util.Utils.showMenuPhotoOptions(this);
                m_pictureLaunch = LaunchWithPicture.ALARM_WITH_PICTURE;
                break;
            case "LTP":
                m_lastAttachmentImageFile = ch.newvoice.mobicall.util.Utils.getOutputImageFileUri(this);
                ch.newvoice.mobicall.util.Utils.showMenuPhotoOptions(this);
                m_pictureLaunch = LaunchWithPicture.TASK_WITH_PICTURE;
                break;
            case "LA":
                m_menuMore.getLaunchMenu().showDynamicList(100);
                break;
            case "LT":
                m_menuMore.getLaunchMenu().showDynamicList(101);
                break;
            default:
                break;
        }
    }

    // *********************************************** MENU **************************************************** //
    public void showPopup(View v) {
        // Fills the popup with the same items as the options menu; clicks go through
        // onMenuItemClick to onOptionsItemSelected.
        PopupMenu popup = new PopupMenu(this, v);
        onCreateOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private ImageView m_ivSortOpener;

    private LinearLayout m_layoutSort;

    /**
     * Leaves the escalation view. The flag is cleared first, so applyAdapterToListView loads the
     * main list. It also restores the burger icon and inbox title and clears the application's
     * active escalation.
     */
    private void showMainList() {
        m_showEscalation = false;
        mMaterialMenu.animateIconState(MaterialMenuDrawable.IconState.BURGER);
        applyAdapterToListView();
        m_application.getSettings().clearActiveEscalation();
        mHeaderTitle.setText(R.string.records_head_title_inbox);
    }

    /**
     * In the escalation view the drawer button acts as back to the main list; otherwise it opens
     * or closes the left drawer according to the tracked state.
     */
    @SuppressLint("RtlHardcoded")
    public void openCloseDrawer(View v) {
        if (m_showEscalation) {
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
     * Creates the Menu Items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds settings (id 2) only when showSettingsMenuItem is on, connect or disconnect (id 1)
        // according to the service's current state, remove all (id 0) except in HBA mode, and exit
        // (id 4). The connect item is kept in m_menuItemConnect so that updateConnection can
        // relabel it later.
        super.onCreateOptionsMenu(menu);
        menu.setQwertyMode(true);

        boolean showSettingsIcon = m_sharedPreferences.getBoolean("showSettingsMenuItem", true);

        if (showSettingsIcon) {
            MenuItem menuItemSettings = menu.add(0, 2, 0, getString(R.string.records_menu_settings));
            menuItemSettings.setIcon(R.drawable.settings);
        }

        if (m_mobiService != null && (m_mobiService.isTryToConnectToAnyServer() || m_mobiService.isConnectedToAnyServer())) {
            m_menuItemConnect = menu.add(1, 1, 0, getString(R.string.records_menu_disconnect));
            m_menuItemConnect.setIcon(R.drawable.dialog_stop);
        } else {
            m_menuItemConnect = menu.add(1, 1, 0, getString(R.string.records_menu_connect));
            m_menuItemConnect.setIcon(R.drawable.connect);
        }

        if (!ch.newvoice.mobicall.util.Utils.areSpecialHBAFeaturesEnabled()) {
            MenuItem menuItemClear = menu.add(1, 0, 0, getString(R.string.records_menu_remove));
            menuItemClear.setIcon(android.R.drawable.ic_menu_delete);
        }

        MenuItem menuItemClose = menu.add(1, 4, 0, getString(R.string.records_menu_exit));
        menuItemClose.setIcon(R.drawable.exit);
        return true;
    }

    /**
     * Shuts everything down in order. It unregisters the receiver, tolerating an already missing
     * one, unbinds and disconnects, and terminates SIP. It then cleans up the beacon services,
     * stops every app service and stops logging. Finally it finishes the activity and kills the
     * process.
     */
    public void endApplication() {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException illegalargumentexception) {
            illegalargumentexception.printStackTrace();
            illegalargumentexception.printStackTrace(Log.out);
        }
        doUnbindService();

        m_mobiService.disconnectFromServer(false, true, true);

        SIPService l_sipService = SIPService.getInstance();
        if (l_sipService != null) {
            l_sipService.terminate();
        }

        BeaconService l_beaconService = BeaconService.getInstance();
        if (l_beaconService != null) {
            l_beaconService.cleanup();
        }

        BrinovoService l_brinovoService = BrinovoService.getInstance();
        if (l_brinovoService != null) {
            l_brinovoService.cleanup();
        }

        stopService(new Intent(m_application, MobiService.class));
        stopService(new Intent(m_application, SIPService.class));
        stopService(new Intent(m_application, BeaconService.class));
        stopService(new Intent(m_application, BrinovoService.class));
        stopService(new Intent(m_application, BleButtonService.class));
        NApplication.stopService(m_application);
        Log.stop();
        finish();

        Log.i("MCALL", " *********** MOBICALL APPLICATION NOW EXITED COMPLETELY! *************");
        android.os.Process.killProcess(android.os.Process.myUid());
        android.os.Process.killProcess(android.os.Process.myPid());
        android.os.Process.killProcess(android.os.Process.myTid());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Remove all asks first. On confirmation it deletes every record, saves, returns to
            // the main list, runs init and stops any ringing.
            case 0:
                final ADialog aDialogDelete = new ADialog(this);
                aDialogDelete.setTitle(getString(R.string.detail_clear_dialog_title));
                aDialogDelete.setMessage(getString(R.string.detail_clear_dialog_message));
                aDialogDelete.setType(ADialog.Type.question);
                aDialogDelete.setIcon(R.drawable.trash);
                aDialogDelete.setButton(getString(R.string.detail_clear_dialog_yes), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        m_application.getSettings().removeAllRecords();
                        m_application.saveFiles();
                        updateViewNoRecs();
                        showMainList();
                        init();
                        aDialogDelete.dismiss();

                        if (m_mobiService != null) {
                            m_mobiService.stopRingandVibration();
                        }
                    }
                });

                aDialogDelete.setButton2(getString(R.string.detail_clear_dialog_no), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        aDialogDelete.dismiss();
                    }
                });

                aDialogDelete.show();

                break;
            // The connect item does nothing unless a service is known and bound. A connected or
            // connecting service offers a disconnect dialog; otherwise it connects.
            case 1:
                if (m_mobiService != null && m_IsBound) {
                    if (m_mobiService.isConnectedToAnyServer()) {
                        final ADialog aDialog = new ADialog(this);
                        aDialog.setTitle(getString(R.string.records_dialog_disconnect_title));
                        aDialog.setMessage(getString(R.string.records_dialog_disconnect_message));
                        aDialog.setType(ADialog.Type.question);
                        aDialog.setButton(getString(R.string.records_dialog_disconnect_yes), new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (m_mobiService != null) {
                                    m_mobiService.disconnectFromServer(false, true, true);
                                }
                                aDialog.dismiss();
                            }
                        });

                        aDialog.setButton2(getString(R.string.records_dialog_disconnect_no), new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                aDialog.dismiss();
                            }
                        });

                        aDialog.show();
                    } else if (m_mobiService.isTryToConnectToAnyServer()) {
                        final ADialog aDialog = new ADialog(this);
                        aDialog.setTitle(getString(R.string.records_dialog_connecting_title));
                        aDialog.setMessage(getString(R.string.records_dialog_connecting_message));
                        aDialog.setType(ADialog.Type.question);
                        aDialog.setButton(getString(R.string.records_dialog_connecting_yes), new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (m_mobiService != null) {
                                    m_mobiService.disconnectFromServer(false, true, true);
                                }
                                aDialog.dismiss();
                            }
                        });
                        aDialog.setButton2(getString(R.string.records_dialog_connecting_no), new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                aDialog.dismiss();
                            }
                        });

                        aDialog.show();
                    } else {
                        m_mobiService.connect();
                    }
                }
                break;
            case 2:
                Intent intent = new Intent(this, SettingsActivity.class);

                startActivity(intent);
                break;
            case 3:
                new AboutDialogHandler(this).show();
                break;
            case 4:

                final ADialog aDialog = new ADialog(this);
                aDialog.setTitle(getString(R.string.records_dialog_exit_title));
                aDialog.setMessage(getString(R.string.records_dialog_exit_message));
                aDialog.setType(ADialog.Type.question);
                aDialog.setButton(getString(R.string.records_dialog_exit_yes), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        aDialog.dismiss();
                        endApplication();
                    }
                });

                aDialog.setButton2(getString(R.string.records_dialog_exit_no), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        aDialog.dismiss();
                    }
                });

                aDialog.show();
                break;
            // Restarts BrinovoService by stopping it and starting it again.
            case 5:
                final Intent beaconIntent = new Intent(this, BrinovoService.class);

                // Restart the service
                stopService(beaconIntent);
                startService(beaconIntent);
                break;
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showBatteryOptimizationDialog() {
        final ADialog aDialog = new ADialog(this);
        aDialog.setTitle(getString(R.string.battery_optimization));
        aDialog.setMessage(getString(R.string.battery_optimization_rationale));
        aDialog.setType(ADialog.Type.question);
        aDialog.setButton(getString(R.string.dialog_btn_ok), new OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                if (ch.newvoice.mobicall.util.Utils.doesThisActivityExist(RecordsActivity.this, intent)) {
                    startActivity(intent);
                } else {
                    m_sharedPreferences.edit().putBoolean("cbAllowBatteryOptimizations", false).apply();
                    Log.e("MCALL", "Can not apply battery optimization. Do not ask anymore!");
                }
            }
        });
        aDialog.setButton2(getString(R.string.dialog_btn_cancle), new OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
            }
        });

        aDialog.show();
    }

    /**
     * Used for Alarm requests and responses
     */
    public void handleMessage(Message msg) {
        // Dispatches server replies by Message.what. RECEIVED replies carry a MSGRequestLaunch in
        // msg.obj, which replaces the last launch list both here and on the application before a
        // launch dialog opens.
        switch (msg.what) {
            case ALERTREQUEST_SENT:
                // A silent camera alarm skips the sent toast exactly once.
                if (m_bSendSilentAlarm) {
                    m_bSendSilentAlarm = false;
                } else {
                    Toast.makeText(this, getString(R.string.records_menu_launchalarm_sent), Toast.LENGTH_LONG).show();
                }
                break;
            case ALERTREQUEST_SENDERROR:
                if (m_bSendSilentAlarm) {
                    m_bSendSilentAlarm = false;
                    m_menuMore.getDialogHandler().dismissProcessDialog();
                }
                Toast.makeText(this, getString(R.string.records_menu_launchalarm_sent_error), Toast.LENGTH_LONG).show();
                break;
            case ALERTREQUEST_DONE:
                break;
            case ALERTREQUEST_FAILED:
                m_menuMore.getDialogHandler().dismissProcessDialog();
                break;
            case TAEREQUEST_SENT:
                break;
            case TAEREQUEST_SENDERROR:
                break;
            case TAEREQUEST_DONE:
                break;
            case TAEREQUEST_FAILED:
                m_menuMore.getDialogHandler().dismissProcessDialog();
                break;
            // For the first list after connecting, it opens the launch type the user picked
            // meanwhile, if any, but only while the waiting dialog is still showing; either way
            // FIRST_REQUEST ends. Later alert lists open list 100 only while the waiting dialog
            // shows.
            case ALERTREQUEST_RECEIVED:
                m_lastLaunchRequest = (MSGRequestLaunch) msg.obj;
                m_application.setRequestedAlarms(m_lastLaunchRequest);
                if (FIRST_REQUEST) {
                    if (FIRST_REQ_TYPE != -1) {
                        if (m_menuMore.getDialogHandler().processDialogisShowing()) {
                            m_menuMore.showLaunchDialogOnListReceived(FIRST_REQ_TYPE);
                        }
                    }
                    FIRST_REQUEST = false;
                } else {
                    if (m_menuMore.getDialogHandler().processDialogisShowing()) {
                        m_menuMore.showLaunchDialogOnListReceived(100);
                    }
                }
                break;
            // TAE, camera and task lists open their launch dialogs with codes 103, 102 and 101
            // without checking the waiting dialog.
            case TAEREQUEST_RECEIVED:
                m_lastLaunchRequest = (MSGRequestLaunch) msg.obj;
                m_application.setRequestedAlarms(m_lastLaunchRequest);
                m_menuMore.showLaunchDialogOnListReceived(103);
                break;
            case CAMERAREQUEST_DONE:
                break;
            case CAMERAREQUEST_FAILED:
                break;
            case CAMERAREQUEST_RECEIVED:
                m_lastLaunchRequest = (MSGRequestLaunch) msg.obj;
                m_application.setRequestedAlarms(m_lastLaunchRequest);
                m_menuMore.showLaunchDialogOnListReceived(102);
                break;
            case TASKREQUEST_DONE:
                break;
            case TASKREQUEST_FAILED:
                m_menuMore.getDialogHandler().dismissProcessDialog();
                break;
            case TASKREQUEST_RECEIVED:
                m_lastLaunchRequest = (MSGRequestLaunch) msg.obj;
                m_application.setRequestedAlarms(m_lastLaunchRequest);
                m_menuMore.showLaunchDialogOnListReceived(101);
                break;
            case CALLTREQUEST_SENT:
                Toast.makeText(this, getString(R.string.records_menu_launch_call_sent), Toast.LENGTH_LONG).show();
                break;
            case CALLTREQUEST_SENDERROR:
                Toast.makeText(this, getString(R.string.records_menu_launch_call_error), Toast.LENGTH_LONG).show();
                break;
            case CALLTREQUEST_SEND_SERVER_FAIL:
                Toast.makeText(this, getString(R.string.records_menu_launch_call_server_error), Toast.LENGTH_LONG).show();
                break;
            case 2001:
                m_menuMore.getDialogHandler().dismissProcessDialog();
                Toast.makeText(this, getString(R.string.dialog_requesttask_ok), Toast.LENGTH_LONG).show();
                break;
            case 2002:
                m_menuMore.getDialogHandler().dismissProcessDialog();
                Toast.makeText(this, getString(R.string.dialog_requesttask_fail), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the camera alarm without a confirmation dialog. The client id fills the device id,
     * notification id and device name, demo mode is set, and the alarm key is given to the service
     * first. The silent flag suppresses the sent toast, a camera waiting dialog is shown and the
     * launch menu is closed.
     */
    private void launchAlarmforCamera(Launch alarmLaunch) {

        m_bSendSilentAlarm = true;
        m_mobiService.setCameraAlarmKey(alarmLaunch.NUMBER);
        MSGSendAlarm l_alarm = new MSGSendAlarm();
        l_alarm.setDeviceId(m_clientID);
        l_alarm.setAlarmKey(alarmLaunch.NUMBER);
        l_alarm.setNotificationID(m_clientID);
        l_alarm.setDeviceName(m_clientID);
        l_alarm.setHost(m_alertserverAddress);
        l_alarm.setPort(m_serverPort);
        l_alarm.setDemoMode(true);
        sendAlarm(l_alarm, m_requestHandler);

        m_menuMore.getDialogHandler().showCameraWaitingDialog();

        // Close the Menu after Alarm was sent
        m_menuMore.clearMenuStack();
    }

    /**
     * Shows the full-screen task dialog for one launch entry. A pending task picture is attached;
     * with no picture launch pending, the old attachment URI is dropped. Cancel and back reopen
     * the launch menu of the same type, and OK sends through the other launchTask overload.
     */
    protected void launchTask(final Launch alarmLaunch, final int launchMenuType) {

        m_ltd = new LaunchDialog(this, alarmLaunch);

        if (m_pictureLaunch == LaunchWithPicture.NO_PICTURE) {
            m_lastAttachmentImageFile = null;
        } else if (m_pictureLaunch == LaunchWithPicture.TASK_WITH_PICTURE) {
            m_ltd.setAttachmentPicture(ch.newvoice.mobicall.util.Utils.getRealPathFromURI(m_lastAttachmentImageFile, this));
        }

        m_ltd.setFullScreen();
        m_ltd.setTitle(getString(R.string.dialog_choose_tasktype_launch_title));
        m_ltd.setTaskName(alarmLaunch.KEY);
        // The subject is the last segment after =>, so a KEY of Fire=>Level 2 gives Level 2, and a
        // KEY without the divider is used whole.
        String[] tempSubject = alarmLaunch.KEY.split(SUB_MENU_DIVIDER);
        m_ltd.setTaskSubject(tempSubject[tempSubject.length - 1]);
        m_ltd.setMessage(alarmLaunch.MESSAGE);
        m_ltd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_menuMore.getLaunchMenu().showLaunchDialog(launchMenuType);
                m_ltd.dismiss();
            }
        });
        m_ltd.setButton2(getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_menuMore.getLaunchMenu().showLaunchDialog(launchMenuType);
                m_ltd.dismiss();
            }
        });
        m_ltd.setButton(getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_ltd.dismiss();

                // Sending runs off the UI thread because it may encode the attachment and reach
                // the network; the dialogs it shows are posted back with runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        launchTask(m_ltd.getTaskTitle(), m_ltd.getTaskMessage(), m_lastAttachmentImageFile, alarmLaunch.NUMBER, m_ltd.getLocation());
                    }
                }.start();
            }
        });

        // The picture button prepares a new file URI before the photo options open;
        // onActivityResult later sets the picture on this dialog if it is still showing.
        m_ltd.setOnPictureButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_lastAttachmentImageFile = ch.newvoice.mobicall.util.Utils.getOutputImageFileUri(RecordsActivity.this);
                ch.newvoice.mobicall.util.Utils.showMenuPhotoOptions(RecordsActivity.this);
            }
        });

        m_ltd.show();
    }

    /**
     * if a Alarm was selected in our AlarmList
     */
    @SuppressWarnings("deprecation")
    private void launchAlarm(final Launch alarmLaunch, final int launchMenuType) {
        // Without a picture launch pending, any previous attachment is dropped so it is not sent
        // with this alarm.
        if (m_pictureLaunch == LaunchWithPicture.NO_PICTURE) {
            m_lastAttachmentImageFile = null;
        }

        // do not send the position when the location service is disabled
        if (!ch.newvoice.mobicall.util.Utils.isLocationServiceEnabled(this)){
            // Position sending is switched off in preferences while location services are
            // disabled, so the GPS starts only when a position could be sent.
            SharedPreferences.Editor editor = NApplication.getApplicationSharedPreferences().edit();
            editor.putBoolean("cbSendPosition", false);
            editor.apply();
        }

        boolean sendPos = NApplication.getApplicationSharedPreferences().getBoolean("cbSendPosition", false);
        if (sendPos) {
            NApplication.startGPS();
        }

        // Alarm confirmation dialog. Cancelling it with back reopens the launch menu of the same
        // type.
        final LaunchAlertDialog lad = new LaunchAlertDialog(this, alarmLaunch);
        lad.setFullWidth();
        lad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_menuMore.getLaunchMenu().showLaunchDialog(launchMenuType);
            }
        });
        // OK builds the alarm from the client id, server address, port and the dialog's demo and
        // location choices, and sends it. The GPS is stopped only when a valid fix already exists.
        // The menu then closes and the picture launch is reset.
        lad.setButton(getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                lad.dismiss();
                MSGSendAlarm l_alarm = new MSGSendAlarm();
                l_alarm.setDeviceId(m_clientID);
                l_alarm.setAlarmKey(alarmLaunch.NUMBER);
                l_alarm.setNotificationID(m_clientID);
                l_alarm.setDeviceName(m_clientID);
                l_alarm.setHost(m_alertserverAddress);
                l_alarm.setPort(m_serverPort);
                l_alarm.setDemoMode(lad.isDemoMode());
                l_alarm.sendLocation(lad.sendLocation());
                sendAlarm(l_alarm, m_requestHandler);

                if (NApplication.hasValidLocation()) {
                    NApplication.stopGPS();
                }

                // Close the Menu after Alarm was sent
                m_menuMore.clearMenuStack();
                m_pictureLaunch = LaunchWithPicture.NO_PICTURE;
            }
        });
        lad.setButton3(getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NApplication.hasValidLocation()) {
                    NApplication.stopGPS();
                }
                lad.dismiss();
                if (m_bHardwareKey) {
                    m_bHardwareKey = false;
                } else {
                    m_menuMore.getLaunchMenu().showLaunchDialog(launchMenuType);
                }
            }
        });

        // If Version 3.0 was delivered then the Dialog for Title, Message and Picture
        // should be provided
        if ((MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0) ||
                (MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0)) {
            // When either server uses protocol 3.0 or higher, an edit button opens the full-screen
            // dialog. From there the alarm is sent as task XML of type Alarm, with an optional
            // encoded picture, on a new thread. The alarm dialog closes once the editor opens.
            lad.setButton2(getString(R.string.dialog_edit_button), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_ltd = new LaunchDialog(RecordsActivity.this, alarmLaunch);
                    if (m_pictureLaunch == LaunchWithPicture.ALARM_WITH_PICTURE) {
                        m_ltd.setAttachmentPicture(ch.newvoice.mobicall.util.Utils.getRealPathFromURI(m_lastAttachmentImageFile, RecordsActivity.this));
                    }
                    m_ltd.setFullScreen();
                    m_ltd.setTitle(getString(R.string.dialog_choose_alarmtype_launch_title));
                    m_ltd.setTaskName(alarmLaunch.KEY);
                    m_ltd.setTaskSubject(alarmLaunch.KEY);
                    m_ltd.setMessage(alarmLaunch.MESSAGE);
                    m_ltd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            m_menuMore.getLaunchMenu().showLaunchDialog(launchMenuType);
                            m_ltd.dismiss();
                        }
                    });
                    m_ltd.setButton2(getString(android.R.string.cancel), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            m_menuMore.getLaunchMenu().showLaunchDialog(launchMenuType);
                            m_ltd.dismiss();
                        }
                    });
                    m_ltd.setButton(getString(android.R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            m_ltd.dismiss();

                            showLaunchRequestDialog(R.string.dialog_choose_alarmtype_launch_launching, R.string.dialog_choose_alarmtype_launch_launching_timeout);

                            new Thread() {
                                @Override
                                public void run() {
                                    Uri tmpImageFile = null;
                                    String picturePath = null;
                                    String suffix = null;
                                    // With a picture, the suffix is an underscore plus a new task
                                    // id, and the picture is encoded from the copied URI; without
                                    // one, both stay null.
                                    if (m_lastAttachmentImageFile != null) {
                                        tmpImageFile = m_lastAttachmentImageFile;
                                        suffix = "_" + ch.newvoice.mobicall.util.Utils.createTaskID();
                                        Log.d("MCALL", "Send alert attachment: " + tmpImageFile.toString());
                                        picturePath = ch.newvoice.mobicall.util.Utils.encodeAttachment(RecordsActivity.this, tmpImageFile);
                                    }

                                    m_mobiService.getConnectioManager().sendTaskXML(m_ltd.getTaskTitle(), m_ltd.getTaskMessage(), alarmLaunch.NUMBER, m_ltd.getLocation(), suffix, "jpg", picturePath, m_requestHandler, "Alarm", m_ltd.sendLocation());
                                    m_pictureLaunch = LaunchWithPicture.NO_PICTURE;
                                }
                            }.start();
                        }
                    });

                    m_ltd.setOnPictureButtonClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            m_lastAttachmentImageFile = ch.newvoice.mobicall.util.Utils.getOutputImageFileUri(RecordsActivity.this);
                            ch.newvoice.mobicall.util.Utils.showMenuPhotoOptions(RecordsActivity.this);
                        }
                    });

                    m_ltd.show();
                    lad.dismiss();
                }
            });
        }
        lad.show();
    }

    /**
     * With protocol 3.0 or higher on either server, the alarm is sent as XML through the service's
     * connection manager, with a process dialog and, when a picture URI is pending, a suffix and
     * the encoded picture. Older servers use the static ConnectionManager.sendAlarm without an
     * attachment.
     */
    private void sendAlarm(MSGSendAlarm alarm, Handler requestHandler) {
        if ((MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0) ||
                (MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0)) {

            showLaunchRequestDialog(R.string.dialog_choose_alarmtype_launch_launching, R.string.dialog_choose_alarmtype_launch_launching_timeout);

            if (m_lastAttachmentImageFile != null) {
                String suffix = "_" + ch.newvoice.mobicall.util.Utils.createTaskID();
                alarm.setAttachment(suffix);
                alarm.setEncodedAttachment(ch.newvoice.mobicall.util.Utils.encodeAttachment(this, m_lastAttachmentImageFile));
            }

            m_mobiService.getConnectioManager().sendAlarmXML(alarm, requestHandler);
        } else {
            ConnectionManager.sendAlarm(alarm, requestHandler);
        }

    }

    /**
     * Used for the Default Process Dialog for Launch Methods
     */
    private void showLaunchRequestDialog(int msg, int msgTimed) {
        // Creates the dialog on the UI thread, so the method can be called from the send threads.
        // The timeout comes from uiLaunchingTimeout, default 120. A non-numeric value throws in
        // parseInt, is caught and logged, and no dialog appears. The dialog closes on the
        // LAUNCHMESSAGE_CONFIRMED broadcast or shows msgTimed when the timeout ends.
        try {
            SharedPreferences ps = NApplication.getApplicationSharedPreferences();

            final int l_timeToShow = Integer.parseInt(ps.getString("uiLaunchingTimeout", "120"));

            final int finalMsgRes = msg;
            final int finalMsgTimed = msgTimed;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ADialog mProcessDialog = new ADialog(RecordsActivity.this);
                    mProcessDialog.setType(ADialog.Type.process);
                    mProcessDialog.setTitle(getString(R.string.dialog_requesttask_title));
                    mProcessDialog.setMessage(getString(finalMsgRes));
                    mProcessDialog.setIcon(R.drawable.remark_small);
                    mProcessDialog.dismissOnBroadcast("at.newvoice.mobicall.INTENT_ACTION_LAUNCHMESSAGE_CONFIRMED", false, 0);
                    mProcessDialog.setTimeout(l_timeToShow, finalMsgTimed);
                    mProcessDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace(Log.out);
        }
    }

    /**
     * Sends a task and is called from a worker thread. Protocol 3.0 or higher uses task XML with
     * an optional encoded picture and takes the location flag from m_ltd, which must still be the
     * dialog that started the send. Older servers get an MSGSendTask through ConnectionManager.
     */
    private void launchTask(String subject, String message, Uri bitmapFile, String tAK, String location) {

        showLaunchRequestDialog(R.string.dialog_choose_tasktype_launch_launching, R.string.dialog_choose_tasktype_launch_launching_timeout);

        // Close the Menu after Task was sent
        m_menuMore.clearMenuStack();

        if ((MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0) ||
                (MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0)) {

            String suffix = null;
            String picturePath = null;
            if (bitmapFile != null) {
                suffix = "_" + ch.newvoice.mobicall.util.Utils.createTaskID();
                Log.d("MCALL", "Send task attachment: " + bitmapFile.toString());
                picturePath = ch.newvoice.mobicall.util.Utils.encodeAttachment(RecordsActivity.this, bitmapFile);
            }

            m_mobiService.getConnectioManager().sendTaskXML(subject, message, tAK, location, suffix, "jpg", picturePath, m_requestHandler, "task", m_ltd.sendLocation());

        } else {
            // Prepare and pass the MSGSendTask Class to super connection to send

            MSGSendTask l_sendTask = new MSGSendTask();
            l_sendTask.setCommandtype("9");
            l_sendTask.setServerAddress(m_alertserverAddress);
            l_sendTask.setServerPort(m_serverPort);
            l_sendTask.setClientID(m_clientID);
            l_sendTask.setAlarmID(tAK);
            l_sendTask.setSubject(subject);
            l_sendTask.setMessage(message);
            l_sendTask.setAttachment(bitmapFile);
            l_sendTask.setLocation(location);

            ConnectionManager.sendTask(l_sendTask, m_requestHandler, this);
        }
        m_pictureLaunch = LaunchWithPicture.NO_PICTURE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled; a cancelled pick changes nothing.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // Contact pick: reads the contact id and, when HAS_PHONE_NUMBER is 1, takes the
                // first phone row for that id and calls it with the current SIP setting.
                case PICK_CONTACT:
                    String contactId = null;
                    Uri contactData = data.getData();

                    Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                    if (cursor == null) {
                        return;
                    }

                    if (cursor.moveToFirst()) {
                        contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")) {
                            Cursor phones = null;
                            phones = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                            if (phones != null) {
                                phones.moveToFirst();
                                m_menuMore.getCallHandler().launchCall(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)), m_bUseSIP);
                                phones.close();
                            }
                        }
                    }
                    cursor.close();
                    break;
                // Picture result: a returned data URI replaces the prepared one, and without one
                // the URI from getOutputImageFileUri stays in place. The picture is prepared on a
                // worker thread while an open launch dialog shows progress, and the dialog then
                // receives it on the UI thread. A pending picture launch reopens its list.
                case 2:
                    if (data != null && data.getData() != null) {

                        Log.d("DEBUG", "Data string: " + data.getDataString());
                        m_lastAttachmentImageFile = data.getData();
                    }

                    if (m_ltd != null && m_ltd.isShowing()) {
                        m_ltd.startProcess();
                    }

                    new Thread() {
                        @Override
                        public void run() {
                            String path = ch.newvoice.mobicall.util.Utils.getRealPathFromURI(m_lastAttachmentImageFile, RecordsActivity.this);
                            ch.newvoice.mobicall.util.Utils.preparePictureForSending(path);

                            if (m_ltd != null && m_ltd.isShowing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_ltd.setAttachmentPicture(ch.newvoice.mobicall.util.Utils.getRealPathFromURI(m_lastAttachmentImageFile, RecordsActivity.this));
                                        m_ltd.endProcess();
                                    }
                                });
                            }
                        }
                    }.start();


                    if (m_pictureLaunch == LaunchWithPicture.TASK_WITH_PICTURE) {
                        m_menuMore.getLaunchMenu().showDynamicList(101);
                    } else if (m_pictureLaunch == LaunchWithPicture.ALARM_WITH_PICTURE) {
                        m_menuMore.getLaunchMenu().showDynamicList(100);
                    }
                    break;
                // Flic button grab
                case 52875:
                    // Flic grab result: on success, the button is registered for broadcasts and
                    // mFlicButtonGrabbed stops grabFlicButton from grabbing again.
                    FlicManager.getInstance(this, new FlicManagerInitializedCallback() {
                        @Override
                        public void onInitialized(FlicManager manager) {
                            FlicButton button = manager.completeGrabButton(requestCode, resultCode, data);

                            if (button != null) {
                                button.registerListenForBroadcast(24);
                                Toast.makeText(RecordsActivity.this, R.string.flic_grabbed, Toast.LENGTH_SHORT).show();
                                mFlicButtonGrabbed = true;
                            } else {
                                Toast.makeText(RecordsActivity.this, R.string.flic_not_grabbed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Runs when a connection setting changes. It renews the FCM token and marks the next list as a
     * first request. If connected, it disconnects; then it reconnects after 1000 ms and reloads
     * the launch list from the application. Without a service, only the token and flag change.
     */
    private void disconnectAndReconnectToServer() {
        deleteTokenAndRegenerate();
        FIRST_REQUEST = true;

        if (m_mobiService != null) {
            // if a registration to the mobicall server is already done, then it is disconnected
            // else only the connection is started again
            if (m_mobiService.isConnectedToAnyServer()) {
                m_mobiService.disconnectFromServer(true, true, true);
            }
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_mobiService.connect();
                    m_lastLaunchRequest = m_application.getRequestedAlarms();
                }
            }, 1000L);
        }
    }

    /**
     * Deletes the FCM instance id and the stored token, then requests a new one
     */
    public void deleteTokenAndRegenerate() {
        // Clears the stored token; putString with null removes the key. The instance id is deleted
        // on a worker thread because deleteInstanceId blocks, and then a new id is requested.
        Log.i("MCALL", "Delete FCM InstanceId, Token in SharedPref and regenerate!");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString("fcm_token", null);
        prefEditor.apply();

        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                    e.printStackTrace(Log.out);
                }
            }
        }).start();

        FirebaseInstanceId.getInstance().getInstanceId();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        switch (key) {
            case "ebClientID":
                m_clientID = sp.getString(key, "");
                Log.d("SERV", "ClientID has changed to " + m_clientID);
                disconnectAndReconnectToServer();
                break;
            case "ebServerIP":
                m_serverAddress = sp.getString(key, "");
                Log.d("SERV", "Master Server Address has changed to " + m_serverAddress);
                disconnectAndReconnectToServer();
                break;
            case "ebServerPort":
                String masterPort = sp.getString(key, "8011");
                Log.d("SERV", "Port has changed to " + masterPort);
                disconnectAndReconnectToServer();
                break;
            case "ebServerSlaveIP":
                Log.d("SERV", "Supervisor Server Address has changed to " + sp.getString(key, ""));
                disconnectAndReconnectToServer();
                break;
            case "ebServerSlavePort":
                Log.d("SERV", "Supervisor Port has changed to " + sp.getString(key, "8011"));
                disconnectAndReconnectToServer();
                break;
            case "cbSocketTLS":
                Log.d("SERV", "Use TLS has changed to " + sp.getBoolean(key, false));
                disconnectAndReconnectToServer();
                break;
            case "webPassword":
                Log.d("SERV", "Reconnect to server because Web Password was changed!");
                disconnectAndReconnectToServer();
                break;
            case "cbEnableNFC":
                if (sp.getBoolean(key, false)) {
                    Log.d("MCALL", "NFC will be enabled now");
                    startNFC();
                } else {
                    // Clearing mNfcAdapter is what stops onResume and onPause from managing
                    // foreground dispatch.
                    if (mNfcAdapter != null) {
                        mNfcAdapter = null;
                        if (mNFCEnableDialog != null && mNFCEnableDialog.isShowing()) {
                            mNFCEnableDialog.dismiss();
                        }
                        Log.d("MCALL", "NFC will be now disabled");
                    }
                }
                break;
            case "fcm_token":
                String token = sp.getString(key, null);
                if (token != null) {
                    Log.d("MCALL", "FCM Token has changed");
                    if (!token.isEmpty()) {
                        if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {
                            m_mobiService.sendFCMTokenToMobicall(token);
                        }
                    }
                }
                break;
            case "MOBICALL_DISABLED_WIFI_KEY":
                updateWiFiDisabledWarningIcon(sp.getBoolean("MOBICALL_DISABLED_WIFI_KEY", true));
                break;
        }
        super.onSharedPreferenceChanged(sp, key);
    }

    // *********************************************** SERVICE **************************************************** //

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection m_serviceConnection = new ServiceConnection() {

        // Receives the bound MobiService asynchronously after doBindService. It passes the service
        // to Log, to the detail fragment and to the service itself as records activity, then
        // updates the connection state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            m_mobiService = ((MobiService.LocalBinder) service).getService();
            Log.MobiService = m_mobiService;

            // Initialise the MenuMore
            if (m_menuMore == null) {
                // MenuMore is built only on the first connection, with the SIP flag, handler,
                // alert server, port and client id current at that time; later connections reuse
                // it.
                m_menuMore = new MenuMore(RecordsActivity.this, m_bSIPenabled, m_requestHandler, m_alertserverAddress, m_serverPort, m_clientID);

                mMenuList.setAdapter(m_menuMore.getMainAdapter());
                mMenuList.setOnItemClickListener(m_menuMore.getMainClickListener());
            }

            if (m_detailFragment != null)
                m_detailFragment.setMobiService(m_mobiService);

            m_mobiService.setRecordsActivity(RecordsActivity.this);
            updateConnection(m_mobiService.isConnectedToAnyServer());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            m_mobiService = null;
        }
    };

    /**
     * Binds to the MobiService.
     */
    void doBindService() {
        // Binds with flags 0, so nothing is created here; the connection arrives only once
        // NApplication.startService has started the service. m_IsBound is set before the
        // connection arrives.
        bindService(new Intent(this, MobiService.class), m_serviceConnection, 0);
        m_IsBound = true;
    }

    void doUnbindService() {
        if (m_IsBound) {
            unbindService(m_serviceConnection);
            m_IsBound = false;
        }
    }

    /**
     * Used to change the header item settings in our Layout
     * Used for status and connectivity update
     */
    public void updateConnection(boolean connected) {
        // Called with the service's connection state. When connected, it sends a pending NFC tag,
        // relabels the menu item and resets the dialog error. It also requests list 100 on a
        // minimum-priority thread and marks FIRST_REQUEST when no launch list exists yet or a
        // first request is due. When disconnected, only the menu item changes.
        setBtnSettings(connected);
        if (connected) {
            if (mPendingNFCData != null) {
                sendNFCTagInformation(mPendingNFCData);
                mPendingNFCData = null;
            }
            if (m_menuItemConnect != null) {
                m_menuItemConnect.setIcon(R.drawable.dialog_stop);
                m_menuItemConnect.setTitle(getString(R.string.records_menu_disconnect));
            }

            if (m_menuMore != null) {
                m_menuMore.getDialogHandler().resetErrorMessage();
            }

            if (m_lastLaunchRequest == null || FIRST_REQUEST) {
                Log.d("ALARMLIST", "Update connection first request -> " + FIRST_REQUEST);
                m_lastLaunchRequest = null;
                FIRST_REQUEST = true;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        if (m_mobiService != null) {
                            m_mobiService.requestLaunch(m_requestHandler, 100);
                        }
                    }
                };
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        } else {
            if (m_menuItemConnect != null) {
                m_menuItemConnect.setIcon(R.drawable.connect);
                m_menuItemConnect.setTitle(getString(R.string.records_menu_connect));
            }
        }
    }

    /**
     * Set all component, which are Status and connectivity dependent
     *
     * @param iconConnected to decide which icon set to set
     */
    private void setBtnSettings(boolean iconConnected) {
        // When connected, the icon follows the StatusHandler status, and any other status value
        // leaves the background unchanged. When disconnected, the not-connected icon is always
        // shown. The view is looked up again if init has not set it yet.
        if (m_btnSettings == null) {
            m_btnSettings = findViewById(R.id.btn_head_newvoice);
        }

        if (iconConnected) {
            switch (StatusHandler.getInstance().getStatus()) {
                case NVAvailable:
                    m_btnSettings.setBackgroundResource(R.drawable.btn_newvoice_connected);
                    break;
                case NVAway:
                    m_btnSettings.setBackgroundResource(R.drawable.btn_newvoice_away);
                    break;
                case NVNotAvailable:
                    m_btnSettings.setBackgroundResource(R.drawable.btn_newvoice_not_available);
                    break;
            }
        } else {
            m_btnSettings.setBackgroundResource(R.drawable.settings_small_notconnected);
        }
    }


    // *********************************************** Getter & Setter **************************************************** //

    /**
     * User wants trace his location
     */
    public void switchTracingMe() {
        // Toggles tracing. Turning it on needs an alarm index in settings_Rondier: NA shows a
        // toast and resets the flag, and otherwise that alarm is launched directly and the service
        // starts tracing. The drawer is rebuilt afterwards, except when the toggle was refused.
        m_IsTracing = !m_IsTracing;

        if (m_IsTracing) {
            String key = m_sharedPreferences.getString("settings_Rondier", "NA");
            if (key.equalsIgnoreCase("NA")) {
                Toast.makeText(RecordsActivity.this, R.string.no_rondier_alarm, Toast.LENGTH_LONG).show();
                m_IsTracing = false;
                Log.e("MCALL", "Not tracing the user because there is no alarm configured");
                return;
            }

            m_mobiService.launchAlarmDirect(Integer.parseInt(key));
            m_mobiService.switchTraceMe(true);
        } else {
            m_mobiService.switchTraceMe(false);
        }

        if (m_menuMore != null) {
            m_menuMore.reloadMenuMore();
            mMenuList.setAdapter(m_menuMore.getMainAdapter());
        }
    }

    /**
     * Returns the current status of the tracing functions
     */
    public boolean isTracing() {
        return m_IsTracing;
    }

    public CameraHandler getCamHandler() {
        return m_CamHandler;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public MobiService getMobiService() {
        return this.m_mobiService;
    }

    @Override
    public NApplication getNApplication() {
        return this.m_application;
    }

    @Override
    public void onRefresh() {
        restartApp();
    }

    /**
     * Restarts the application
     */
    private void restartApp() {
        // Schedules RecordsActivity 100 ms ahead with AlarmManager, where FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with the same request code. It then ends the process
        // with System.exit, so the app starts again fresh.
        Intent mStartActivity = new Intent(getApplicationContext(), RecordsActivity.class);
        int mPendingIntentId = 9357;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        }
        System.exit(0);
    }

    @Override
    public void onLaunchCall(String number, boolean usesip) {
        m_menuMore.getCallHandler().launchCall(number, usesip);
    }

    @Override
    public void onSIPUsageChanged(boolean usesip) {
        m_bUseSIP = usesip;
    }

    @Override
    public void onRequestLaunch(int launch_type) {
        requestLaunch(launch_type);
    }

    @Override
    public MSGRequestLaunch getLastLaunchRequest() {
        return m_lastLaunchRequest;
    }

    @Override
    public void onLaunchAlarm(Launch alarm, int launch_menu_type) {
        launchAlarm(alarm, launch_menu_type);
    }

    @Override
    public void onLaunchTask(Launch alarm, int launch_menu_type) {
        launchTask(alarm, launch_menu_type);
    }

    @Override
    public void onLaunchAlarmforCamera(Launch alarm) {
        launchAlarmforCamera(alarm);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Sets the inherited m_bDonotSendBackground flag before every activity started for a
        // result.
        m_bDonotSendBackground = true;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Creates a dialog that tells the user about the configuration of the device.
     * Connects to the server when the dialog is dismissed.
     */
    private void showConfigurationDialog() {
        // Asks the user to configure the shown device id on the server. The dialog keeps the
        // screen on and has a 20 second timeout, and the connection starts in onDismissed.
        final String deviceID = ch.newvoice.mobicall.util.Utils.getMACAddress(null);
        final ADialog cfgDlg = new ADialog(RecordsActivity.this);
        cfgDlg.setTitle(getString(R.string.config_ready));
        cfgDlg.setMessage(getString(R.string.please_config_id) + " " + deviceID + ", " + getString(R.string.tap_on_continue));
        cfgDlg.setType(ADialog.Type.alert);
        cfgDlg.setButton(getString(R.string.dialog_about_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cfgDlg.dismiss();
            }
        });
        cfgDlg.keepScreenOn();
        cfgDlg.setTimeout(20, R.string.records_menu_connect);
        cfgDlg.setDialogInterface(new IADialog() {

            @Override
            public void onDismissed() {
                m_mobiService.connect();
            }
        });
        cfgDlg.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup menu clicks reuse the options menu handling.
        return this.onOptionsItemSelected(item);
    }

    public DrawerLayout getDrawer() {
        return mDrawer;
    }

    private DrawerLayout mDrawer = null;

    private ListView mMenuList = null;

    private boolean mFlicButtonGrabbed = false;

    private MaterialMenuView mMaterialMenu = null;
    private AutoResizeTextView mHeaderTitle = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Storage only logs the result. A granted phone-state permission creates a new crypto key,
        // removes and saves the stored files again, and reads the device id. All other codes go to
        // super.
        switch (requestCode) {
            case 123: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MCALL", "We can now access external storage");

                } else {
                    Log.d("MCALL", "Can't access external storage");
                }
                return;
            }
            case 124: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("MCALL", "We can now read phone state");
                    FileHandler.generateCryptoKey(this);
                    m_application.removeFiles();
                    m_application.saveFiles();

                    // retrieve device id
                    ch.newvoice.mobicall.util.Utils.retrieveAndroidId();

                } else {
                    Log.d("MCALL", "Can't read phone state");
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    /**
     * Starts grabbing a Flic button only when useFlicButton is on and none has been grabbed; the
     * result arrives in onActivityResult. Without the Flic app, a toast appears and the store page
     * for io.flic.app opens.
     */
    void grabFlicButton() {
        if (m_sharedPreferences.getBoolean("useFlicButton", false)) {
            if(mFlicButtonGrabbed) {
                return;
            }
            try {

                FlicManager.getInstance(RecordsActivity.this, new FlicManagerInitializedCallback() {
                    @Override
                    public void onInitialized(final FlicManager manager) {

                        manager.initiateGrabButton(RecordsActivity.this);
                    }
                });
            } catch (FlicAppNotInstalledException err) {
                Toast.makeText(this, R.string.flic_app_not_installed, Toast.LENGTH_SHORT).show();
                ch.newvoice.mobicall.util.Utils.openGooglePlay("io.flic.app", this);
            }
        }
    }

    /**
     * Sends the tag text through the service and shows it in a toast; the callers check the
     * connection before calling.
     */
    private void sendNFCTagInformation(String tagInfo) {
        m_mobiService.sendNFCTagInformation(tagInfo);
        Toast.makeText(this, getString(R.string.nfc_tag_send) + " " + tagInfo, Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches by intent action. NFC NDEF text tags are read asynchronously and then sent or
     * kept for later. TECH discoveries with Ndef are read. FCM messages are sent out again as
     * broadcasts, and the ring stop action silences the service.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Log.v("MCALL", "Handle intentAction: " + action);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask().setCallback(new TagReadCallback() {
                    @Override
                    public void onTagRead(String tagData) {
                        if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {
                            sendNFCTagInformation(tagData);
                        } else {
                            mPendingNFCData = tagData;
                        }
                    }
                }).execute(tag);

            } else {
                Log.d("MCALL", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // TECH intents start NdefReaderTask without a callback, so the tag is read but not
            // sent from here.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask().execute(tag);
                    break;
                }
            }
        } else if ("at.newvoice.mobicall.NEW_FCM_MESSAGE".equals(action)) {

            if (intent.getExtras() != null) {
                final String message = intent.getExtras().getString("NEW_FCM_MESSAGE_KEY", null);
                // After 500 ms, new alarms go out as NV3G_POPUP_OVER_FCM and status updates as
                // ALARM_STATUS_UPDATE_OVER_FCM; other message types send nothing.
                if (message != null) {
                    // broadcast the message after a short delay
                    final int msg_type = intent.getExtras().getInt("FCM_MESSAGE_TYPE_KEY", 0);
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (msg_type == MyFirebaseMessagingService.FCM_NEW_ALARM_TYPE) {
                                ch.newvoice.mobicall.util.Utils.broadCastAction("NV3G_POPUP_OVER_FCM",
                                        new String[]{"nv3gpopup", message});
                            } else if (msg_type == MyFirebaseMessagingService.FCM_STATUSUPDATE_TYPE) {
                                ch.newvoice.mobicall.util.Utils.broadCastAction("at.newvoice.mobicall.ALARM_STATUS_UPDATE_OVER_FCM",
                                        new String[] {"fcmStatusUpdate", message});
                            }
                        }
                    }, 500);
                }
            }

            // The action and message extra are removed from the activity's current intent so that
            // the stored intent no longer carries the FCM message.
            Intent intentWithoutFCM = getIntent();
            intentWithoutFCM.setAction(null);
            intentWithoutFCM.removeExtra("NEW_FCM_MESSAGE_KEY");
            this.setIntent(intentWithoutFCM);
        }
        else if ("at.newvoice.mobicall.STOP_RING_VIBRATION".equalsIgnoreCase(action)) {
            if(m_mobiService != null) {
                m_mobiService.stopRingandVibration();
            }
        }
    }

    public static boolean isShowingOpenTaskList() {
        return showOpenTaskList;
    }

    public static void setShowingOpenTaskList(boolean b) {
        showOpenTaskList = b;
    }

    private enum LaunchWithPicture {
        NO_PICTURE,
        ALARM_WITH_PICTURE,
        TASK_WITH_PICTURE
    }

    /**
     * Shows the warning only when WiFi is reported as disabled.
     */
    private void updateWiFiDisabledWarningIcon(boolean wifiEnabled) {
        if (mWiFiWarningIv != null) {
            if (wifiEnabled) {
                mWiFiWarningIv.setVisibility(View.GONE);
            } else {
                mWiFiWarningIv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * show sets the visibility first, then the state picks the icon. Any state other than STATE_ON
     * or STATE_OFF, such as STATE_TURNING_ON, hides the icon even when show is true.
     */
    public void updateBluetoothIcon(boolean show, int statusId) {
        if (mBluetoothIconIv != null) {
            if (show) {
                mBluetoothIconIv.setVisibility(View.VISIBLE);
            } else {
                mBluetoothIconIv.setVisibility(View.GONE);
            }

            if (statusId == BluetoothAdapter.STATE_ON) {
                mBluetoothIconIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bluetooth_on));
            } else if (statusId == BluetoothAdapter.STATE_OFF) {
                mBluetoothIconIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bluetooth_off));
            } else {
                mBluetoothIconIv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps MDM restriction keys to local preference keys. It is created with the activity and
     * created again in resolveRestrictions if it is null.
     */
    private RemoteConfig mRemoteConfig = new RemoteConfig();

    /**
     * Copies managed restrictions into preferences, only above API 21. For each restriction
     * declared in the manifest whose key is in the MDM bundle, saveRestrictionToPref writes it;
     * keys the MDM does not set are logged and left alone. An empty bundle changes nothing.
     */
    private void resolveRestrictions() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

            RestrictionsManager restrictionsManager = (RestrictionsManager) this.getSystemService(Context.RESTRICTIONS_SERVICE);

            if (restrictionsManager != null) {
                Bundle restrictions = restrictionsManager.getApplicationRestrictions();

                if (restrictions != null) {
                    List<RestrictionEntry> manifestRestrictions = restrictionsManager.getManifestRestrictions(getApplicationContext().getPackageName());

                    Log.v("MCALL", "MDM Restrictions size: " + restrictions.size() + " | Manifest Restrictions: " + manifestRestrictions.size());

                    if (restrictions.size() > 0) {

                        for (RestrictionEntry entry : manifestRestrictions) {
                            String key = entry.getKey();

                            if (restrictions.containsKey(key)) {

                                if (mRemoteConfig == null) {
                                    mRemoteConfig = new RemoteConfig();
                                }

                                saveRestrictionToPref(entry, restrictions, mRemoteConfig);
                            } else {
                                Log.e("MCALL", "MDM doesn't have this key: " + key);
                            }
                        }
                    } else {
                        Log.e("MCALL", "There are no restrictions from MDM. | Restrictions in Manifest " + manifestRestrictions.size());
                    }
                } else {
                    Log.e("MCALL", "Bundle of MDM restrictions is null!");
                }
            } else {
                Log.e("MCALL", "RestrictionManager is null!");
            }
        }
    }

    /**
     * Reads the value by the restriction's declared type: boolean, string or integer, with other
     * types rejected. It finds the local key and local type through RemoteConfig and writes only
     * when the stored value differs. A value of the wrong Java type for the local type throws in
     * the cast, which is caught and logged.
     */
    private void saveRestrictionToPref(RestrictionEntry entry, Bundle bundle, RemoteConfig config) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

            String key = entry.getKey();
            int dataType = entry.getType();

            Object value;

            switch (dataType) {
                case RestrictionEntry.TYPE_BOOLEAN:
                    value = bundle.getBoolean(key);
                    break;
                case RestrictionEntry.TYPE_STRING:
                    value = bundle.getString(key);
                    break;
                case RestrictionEntry.TYPE_INTEGER:
                    value = bundle.getInt(key);
                    break;
                default:
                    Log.e("MCALL", "Unsupported restriction dataType: " + dataType);
                    return;
            }

            if (config != null) {
                LocalKeyModel model = config.getLocalKeyFromRemoteKey(key);
                if (model != null) {
                    String localKey = model.getLocalKey();
                    if (localKey != null) {
                        if (value != null) {

                            // local data types: 1 = int, 2 = boolean, 3 = string
                            switch (model.getDataType()) {
                                case 1:
                                    // The int comparison uses -1 as its default, so an absent key
                                    // is written unless the MDM value is itself -1.
                                    int intRes = m_sharedPreferences.getInt(localKey, -1);
                                    try {
                                        int res = (int) value;
                                        if (intRes != res ) {
                                            m_sharedPreferences.edit().putInt(localKey, res).apply();
                                            Log.v("MCALL", "Manifest key: " + key + " with value: " + res + " saved in Shared Pref!");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace(Log.out);
                                        Log.e("MCALL", "Error casting restriction " + key + " to int!");
                                    }
                                    break;
                                case 2:
                                    // An absent boolean reads as false, so an MDM value of false
                                    // for an absent key writes nothing.
                                    boolean boolRes = m_sharedPreferences.getBoolean(localKey, false);
                                    try {
                                        boolean res = (boolean) value;

                                        if (boolRes != res) {
                                            m_sharedPreferences.edit().putBoolean(localKey, res).apply();
                                            Log.v("MCALL", "Manifest key: " + key + " with value: " + res + " saved in Shared Pref!");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace(Log.out);
                                        Log.e("MCALL", "Error casting restriction " + key + " to boolean!");
                                    }
                                    break;
                                case 3:
                                    // Strings are compared through toString. The literal text null
                                    // is stored as an empty string without the MDM flags. Any
                                    // other value is stored, and for ebClientID or webUsername the
                                    // matching set-by-MDM flag is also written.
                                    String stringRes = m_sharedPreferences.getString(localKey, "");

                                    if (stringRes == null || !stringRes.equals(value.toString())) {
                                        SharedPreferences.Editor editor = m_sharedPreferences.edit();

                                        String valueToSet = "";

                                        if (!value.toString().equals("null")) {

                                            valueToSet = value.toString();

                                            if (localKey.equals("ebClientID")) {
                                                editor.putBoolean("isClientIdSetByMDM", true);
                                            } else if (localKey.equals("webUsername")) {
                                                editor.putBoolean("isUsernameSetByMDM", true);
                                            }
                                        }

                                        Log.v("MCALL", "Manifest key: " + key + " with value: " + valueToSet + " saved in Shared Pref!");
                                        editor.putString(localKey, valueToSet);
                                        editor.apply();
                                    }
                                    break;
                                default:
                                    Log.e("MCALL", "Unsupported localKey dataType: " + dataType);
                                    break;
                            }
                        }
                    } else {
                        Log.e("MCALL", "Could not find LocalKey from manifestKey key: " + key + " using MDM restrictions!");
                    }
                } else {
                    Log.e("MCALL", "Could not find LocalKeyModel from manifestKey key: " + key + " using MDM restrictions!");
                }
            } else {
                Log.e("MCALL", "RemoteConfig was null while trying to set MDM restrictions");
            }
        }
    }
}
