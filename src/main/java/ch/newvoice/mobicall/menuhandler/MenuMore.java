/*
 * Builds and runs the app's "more" menu. Its rows come from shared preferences, the owner's last
 * launch request and the man-down and lone-worker state, and each row is tied to an action that
 * opens a sub-handler, an activity or a dialog. The constructor builds the sub-handlers, then
 * loads settings, builds the menu and registers a broadcast receiver. Back navigation through
 * nested menus uses a stack of menu types: a row click pushes the main menu, and cancelling a
 * sub-dialog pops the top entry and reopens that menu. Incoming broadcasts are routed to the
 * matching handler.
 */
package ch.newvoice.mobicall.menuhandler;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import at.newvoice.mobicall.CallActivity;
import at.newvoice.mobicall.MinibarActivity;
import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.OpenTasksActivity;
import at.newvoice.mobicall.RecordsActivity;
import at.newvoice.mobicall.WebViewActivity;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.PasswordDialog;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.records.MSGRequestLaunch;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.handler.AboutDialogHandler;
import ch.newvoice.mobicall.handler.CameraDialogHandler;
import ch.newvoice.mobicall.handler.ContactsDialogHandler;
import ch.newvoice.mobicall.handler.DialogHandler;
import ch.newvoice.mobicall.handler.FeaturesOverviewHandler;
import ch.newvoice.mobicall.handler.LaunchCallDialogHandler;
import ch.newvoice.mobicall.handler.RequestHandler;
import ch.newvoice.mobicall.handler.RoomStatusDialogHandler;
import ch.newvoice.mobicall.interfaces.IButtonPressed;
import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.lwp.LWPTestActivity;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.ManDown;
import ch.newvoice.mobicall.util.Utils;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Implements NavigationInterface so that the sub-handlers built in the constructor can push onto,
 * pop and clear the shared menu stack, and can ask for the contact list, through this object.
 */
@SuppressLint("RtlHardcoded")
public class MenuMore implements NavigationInterface {

    /**
     * Broadcast action names the receiver below listens for. They are public so that code outside
     * this class can refer to the same constants the receiver's switch compares against.
     */
    public static final String INTENT_ACTION_PRESENCE_STATUS_CHANGED = "NV_PRESENCE_STATUS_CHANGE";
    public static final String INTENT_ACTION_ALARM_CAMERA_RECEIVED = "NV_ALARM_CAMERA_RECEIVED";
    public static final String INTENT_ACTION_RECEIVED_ROOM_STATUS = "NV_HOTEL_RECEIVED_ROOM_STATUS";
    public static final String INTENT_ACTION_RECEIVED_MINIBAR_STATUS = "NV_MINIBAR_STATUS_RECEIVED";
    public static final String INTENT_ACTION_HOTEL_DATA_RECEIVED = "NV_HOTEL_DATA_RECEIVED";
    /**
     * The receiver reads the error text from the NV_CONNECTION_ERROR_MESSAGE extra of this action
     * and shows nothing when the intent has no extras.
     */
    public static final String INTENT_ACTION_CONNECTION_ERROR = "NV_CONNECTION_ERROR";

    /**
     * Menu identifiers kept on m_MenuStack. m_BackPress maps each popped value to the call that
     * reopens that menu, so a new value here needs a matching case there.
     */
    public enum eMenuTypes {
        main,
        connection,
        servers,
        launchcall,
        contactselection,
        ptt,
        hotel,
        minibar,
        minibar_overview,
    }

    /**
     * Action tag for each row of the more menu. A clicked row's position indexes m_subMenuActions
     * to find its value, and the click listener switches on it.
     */
    private enum eMenuMoreAction {
        mandownreset,
        hotel,
        cameras,
        scan,
        connection,
        presence,
        opentasklist,
        alarmselection,
        taskselection,
        startrondier,
        ptt,
        launchcall,
        launchnvx,
        about,
        lwp,
        featuresOverview,
        webServices,
        language
    }

    /**
     * Feature flags refreshed by loadSettings. Most are read through checkBoolean, so a difference
     * from the current field value marks the configuration as changed. The initial values here
     * only matter for the first comparison.
     */
    private boolean m_bSIPenabled;
    private boolean m_bCallRequests = true;
    private boolean m_bShowCameras = true;
    private boolean m_bUsePTT = true;
    private boolean m_bHotelEnabled = false;
    private boolean m_bManDownActive = false;
    private boolean m_bIstracing = false;
    private boolean m_bSpecialFeaturesEnabled = false;
    private boolean m_useNVX = false;
    private boolean m_useWebServices = false;
    private boolean m_showPresenceStatusMenu = false;

    /**
     * The list dialog built by createMenuMore. Every rebuild replaces it with a new instance.
     */
    private ADialog m_menuMore;
    /**
     * Three parallel lists that are filled only through addMenuEntry. They therefore always have
     * the same length, and index i of each describes the same row.
     */
    private ArrayList<String> m_subMenuItems;
    private ArrayList<Integer> m_subMenuIcons;
    private ArrayList<eMenuMoreAction> m_subMenuActions;

    /**
     * Both fields refer to the same owner activity passed to the constructor, one typed as a plain
     * Context.
     */
    private Context m_Context;
    private RecordsActivity m_OwnerActivity;

    /**
     * Sub-handlers are created once in the constructor and kept for the life of this object. Some
     * are shared: the dialog handler also goes to the minibar and launch handlers, and the room
     * status handler goes to the hotel handler.
     */
    private DialogHandler m_dlgHandler = null;
    private RoomStatusDialogHandler m_rstdlgHandler = null;
    private ContactsDialogHandler m_contactsdlgHandler = null;
    private LaunchCallDialogHandler m_launchcallHandler = null;
    private CameraDialogHandler m_camDialogHandler = null;
    private HotelMenuHandler m_HotelMenu = null;
    private MinibarMenuHandler m_MenuMinibar = null;
    private PTTMenuHandler m_menuPTT = null;
    private LanguageMenuHandler m_menuLanguage = null;
    private ConnectionMenuHandler m_menuServerHandler = null;
    private LaunchMenuHandler m_launchMenuHandler = null;
    private PresenceMenuHandler m_presenceMenuHandler = null;
    private FeaturesOverviewHandler mFeaturesOverviewHandler = null;

    /**
     * Adapter and click listener from the latest build, exposed through getters. A rebuild
     * replaces both, so callers must fetch them again after reloadMenuMore, setLWPActive or
     * setLWPInactive.
     */
    private DialogListAdapter mMainAdapter;
    private AdapterView.OnItemClickListener mMainListener;

    private boolean mHasRearCamera;
    /**
     * Taken from the owner activity in the constructor. The receiver checks the connection
     * manager's state before it shows a connection error.
     */
    private MobiService mMobiService = null;
    private ConnectionManager mConnectionManager = null;
    /**
     * Lone-worker state set through setLWPActive and setLWPInactive. It picks the start or stop
     * label for the lone-worker row and decides what a click on that row does.
     */
    private boolean mLWPActive;

    /**
     * Sizes of the camera, alarm-and-task and task lists from the owner's last launch request.
     * They stay 0 until such a request exists, and a size of 0 keeps the matching row out of the
     * menu.
     */
    private int mCameraListSize = 0;
    private int mAlarmAndTaskListSize = 0;
    private int mTaskListSize = 0;

    /**
     * Set to true during loadSettings by checkBoolean or by a present launch request.
     * reloadMenuMore clears it before loading and again after rebuilding.
     */
    private boolean mConfigurationChanged;

    // menustack for cancel dialog and returning in previous menu
    private Stack<eMenuTypes> m_MenuStack = new Stack<>();
    private DrawerLayout mDrawer;

    /**
     * The order of steps matters: every handler must exist before createMenuMore wires row clicks
     * to them. m_BackPress and m_MenuMoreReceiver are declared further down, but they are field
     * initializers, so Java has already set them when this body runs.
     */
    public MenuMore(RecordsActivity ownerActivity, boolean bUseMyMotorola, RequestHandler handler,
                    String strFriendlyname, String strLocalNumber, String strImsi) {
        m_Context = ownerActivity;
        m_OwnerActivity = ownerActivity;
        mDrawer = ownerActivity.getDrawer();
        mHasRearCamera = Utils.deviceHasRearCamera();
        mMobiService = ownerActivity.getMobiService();
        mConnectionManager = mMobiService.getConnectioManager();
        Log.d("MCALL", "Device has rear camera: " + mHasRearCamera);
        // Each handler gets m_BackPress as its cancel listener and this object as its
        // NavigationInterface, so cancelling any sub-dialog returns through the one shared stack.
        m_dlgHandler = new DialogHandler(ownerActivity, m_BackPress, this);
        m_rstdlgHandler = new RoomStatusDialogHandler(ownerActivity, m_BackPress, this);
        m_menuServerHandler = new ConnectionMenuHandler(ownerActivity, m_BackPress, this);
        // The minibar handler needs the dialog handler, and the hotel handler needs the minibar
        // and room status handlers. These handlers must therefore be created in this order.
        m_MenuMinibar = new MinibarMenuHandler(ownerActivity, m_BackPress, this, m_dlgHandler);
        m_HotelMenu = new HotelMenuHandler(ownerActivity, m_BackPress, this, m_MenuMinibar, m_rstdlgHandler);
        m_launchMenuHandler = new LaunchMenuHandler(ownerActivity, m_BackPress, this, m_dlgHandler);
        m_menuPTT = new PTTMenuHandler(ownerActivity, m_BackPress, this);
        m_menuLanguage = new LanguageMenuHandler(ownerActivity, m_BackPress, this);
        m_contactsdlgHandler = new ContactsDialogHandler(ownerActivity, m_BackPress, bUseMyMotorola, this);
        m_launchcallHandler = new LaunchCallDialogHandler(ownerActivity, m_BackPress, this,
                bUseMyMotorola, handler, strFriendlyname, strLocalNumber, strImsi);
        m_camDialogHandler = new CameraDialogHandler(ownerActivity, m_BackPress, this);
        m_presenceMenuHandler = new PresenceMenuHandler(ownerActivity, m_BackPress, this);
        mFeaturesOverviewHandler = new FeaturesOverviewHandler(ownerActivity);

        loadSettings();
        createMenuMore();
        registerReceiver();
    }

    /**
     * Listens for the six public actions plus two literal action strings. The receiver is
     * registered on the owner activity, so this call should be paired with unRegisterReceiver
     * before that activity goes away.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(INTENT_ACTION_PRESENCE_STATUS_CHANGED);
        filter.addAction(INTENT_ACTION_ALARM_CAMERA_RECEIVED);
        filter.addAction(INTENT_ACTION_HOTEL_DATA_RECEIVED);
        filter.addAction(INTENT_ACTION_RECEIVED_ROOM_STATUS);
        filter.addAction(INTENT_ACTION_RECEIVED_MINIBAR_STATUS);
        filter.addAction(INTENT_ACTION_CONNECTION_ERROR);
        filter.addAction("MANDOWN_NO_RESPONSE");
        filter.addAction("INTENT_ACTION_PRESENCE_REFRESH_LIST");
        m_Context.registerReceiver(m_MenuMoreReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. The
     * exception is caught and logged, so calling this twice, or before registerReceiver, does not
     * crash.
     */
    public void unRegisterReceiver() {
        try {
            m_Context.unregisterReceiver(m_MenuMoreReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MCALL", "Receiver for menu more was not registered");
        }
    }

    /**
     * A receiver registered through a Context runs on the main thread by default, so the dialog
     * calls below happen on the UI thread. An intent with a null action is ignored.
     */
    private BroadcastReceiver m_MenuMoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction != null) {
                switch (strAction) {
                    // A man-down event with no response reloads the menu, and canBeCancelled then
                    // decides whether the reset row is shown.
                    case "MANDOWN_NO_RESPONSE":
                        reloadMenuMore();
                        break;
                    case INTENT_ACTION_ALARM_CAMERA_RECEIVED:
                        // When the camera list arrives, the progress dialog is closed and the
                        // dialog handler is told the list came in before the camera dialog opens.
                        m_dlgHandler.dismissProcessDialog();
                        m_dlgHandler.camsReceived();
                        m_camDialogHandler.launchCameraDialog();
                        break;
                    case "INTENT_ACTION_PRESENCE_REFRESH_LIST":
                        refreshListOfPresences();
                        break;
                    case INTENT_ACTION_PRESENCE_STATUS_CHANGED:
                        m_contactsdlgHandler.updatePresence();
                        break;
                    case INTENT_ACTION_HOTEL_DATA_RECEIVED:
                        receivedHotelData();
                        break;
                    case INTENT_ACTION_RECEIVED_ROOM_STATUS:
                        receivedRoomStatus();
                        break;
                    case INTENT_ACTION_RECEIVED_MINIBAR_STATUS:
                        receivedMinibarStatus();
                        break;
                    case INTENT_ACTION_CONNECTION_ERROR:
                        // Without a connection manager the link state cannot be checked, so the
                        // broadcast is dropped.
                        if (mConnectionManager == null) {
                            return;
                        }
                        // The error is shown only when neither the master nor the supervisor link
                        // is connected or still connecting. If either link is up or trying, the
                        // broadcast is ignored.
                        if (!mConnectionManager.isMasterConnected() && !mConnectionManager.isMasterConnecting() &&
                                !mConnectionManager.isSupervisorConnected() && !mConnectionManager.isSupervisorConnecting()) {
                            // check for extras here because in certain cases the
                            // intent extras seem to be null
                            if (intent.getExtras() != null) {
                                String message = intent.getExtras().getString("NV_CONNECTION_ERROR_MESSAGE");
                                m_dlgHandler.showErrorDialog(message);
                                Utils.checkAndSwitchToWifiMobileData(message);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Refreshes the list sizes and feature flags. A non-null last launch request always sets
     * mConfigurationChanged, even when the sizes are the same. Each flag read through checkBoolean
     * sets it only when the new value differs from the current field.
     */
    private void loadSettings() {
        if (m_OwnerActivity != null) {
            MSGRequestLaunch request = m_OwnerActivity.getLastLaunchRequest();
            if (request != null) {
                mCameraListSize = request.getCameraList().size();
                mAlarmAndTaskListSize = request.getAlarmAndTaeList().size();
                mTaskListSize = request.getTaskList().size();
                mConfigurationChanged = true;
            }
        }
        m_bSIPenabled = NApplication.getApplicationSharedPreferences().getBoolean("useSIP", false);
        m_bUsePTT = checkBoolean("usePTT", false, m_bUsePTT);
        m_bShowCameras = checkBoolean("cbEnableCameras", true, m_bShowCameras);
        m_bCallRequests = checkBoolean("cbEnableCallRequest", true, m_bCallRequests);
        m_bHotelEnabled = checkBoolean("useHotelApplications", false, m_bHotelEnabled);
        m_bManDownActive = checkBoolean("useManDown", false, m_bManDownActive);
        // Tracing and special features come from the owner activity and from Utils rather than
        // from preferences, but they use the same change check.
        m_bIstracing = checkBoolean(m_bIstracing, m_OwnerActivity.isTracing());
        m_bSpecialFeaturesEnabled = checkBoolean(m_bSpecialFeaturesEnabled, Utils.areSpecialHBAFeaturesEnabled());
        m_useNVX = checkBoolean("useNVX", false, m_useNVX);
        m_useWebServices = checkBoolean("useWebServices", false, m_useWebServices);
        m_showPresenceStatusMenu = checkBoolean("cbShowPresenceStatusMenu", true, m_showPresenceStatusMenu);
    }

    /**
     * Reads the preference, falling back to defaultValue when it is unset, and hands the
     * comparison to the two-argument overload.
     */
    private boolean checkBoolean(String setting, boolean defaultValue, boolean value) {
        return checkBoolean(value, NApplication.getApplicationSharedPreferences().getBoolean(setting, defaultValue));
    }

    /**
     * Returns the new value and sets mConfigurationChanged when it differs from the old one; this
     * method never clears the flag. Example: field true and preference false returns false and
     * marks a change, while field false and preference false returns false with no change.
     */
    private boolean checkBoolean(boolean value, boolean value2) {
        if (value != value2)
            mConfigurationChanged = true;

        return value2;
    }

    /**
     * The only place rows are added. Because all three lists are appended together, a click
     * position can index m_subMenuActions directly.
     */
    private void addMenuEntry(@StringRes int itemResource, @DrawableRes int iconResource, eMenuMoreAction action) {
        m_subMenuItems.add(getString(itemResource));
        m_subMenuIcons.add(iconResource);
        m_subMenuActions.add(action);
    }

    /**
     * Rebuilds the lists from scratch in a fixed order, then creates a new dialog, adapter and
     * listener. Example: special features off, alarm-and-task size 2, task size 0, cameras 0, SIP
     * off, an empty default number, presence menu on, man down off, and the NVX and web-service
     * options off. That gives the rows presence, launch alarm, features overview, about and
     * language, in that order.
     */
    private void createMenuMore() {
        m_subMenuItems = new ArrayList<>();
        m_subMenuIcons = new ArrayList<>();
        m_subMenuActions = new ArrayList<>();

        // The reset row is decided only at build time, which is why reloadMenuMore rebuilds
        // whenever an alarm can be cancelled.
        if (ManDown.getInstance().canBeCancelled()) {
            addMenuEntry(R.string.man_down_reset, at.newvoice.mobicall.R.drawable.btn_no, eMenuMoreAction.mandownreset);
        }
        if (m_showPresenceStatusMenu) {
            addMenuEntry(R.string.menu_presence, at.newvoice.mobicall.R.drawable.presence, eMenuMoreAction.presence);
        }

        // With special features on, the open task list row is added and the alarm, task, PTT,
        // call, NVX, camera and web-service rows are left out, because each of those sits under
        // the negated flag.
        if(m_bSpecialFeaturesEnabled) {
            addMenuEntry(R.string.menu_open_task_list, at.newvoice.mobicall.R.drawable.tasklist, eMenuMoreAction.opentasklist);
        }

        if (!m_bSpecialFeaturesEnabled) {
            if (mAlarmAndTaskListSize > 0) {
                addMenuEntry(R.string.records_menu_launchalarm, at.newvoice.mobicall.R.drawable.alert_small, eMenuMoreAction.alarmselection);
            }
            if (mTaskListSize > 0) {
                addMenuEntry(R.string.records_menu_launch_task, at.newvoice.mobicall.R.drawable.task_small, eMenuMoreAction.taskselection);
            }
        }
        // The lone-worker row exists only when man down is enabled. Its label follows mLWPActive,
        // and setLWPActive or setLWPInactive rebuild the menu to swap the label.
        if (m_bManDownActive) {
            // LoneWorker on or off menu item
            if (mLWPActive) {
                addMenuEntry(R.string.records_menu_lwp_stop, at.newvoice.mobicall.R.drawable.offline, eMenuMoreAction.lwp);
            } else {
                addMenuEntry(R.string.records_menu_lwp_start, at.newvoice.mobicall.R.drawable.online, eMenuMoreAction.lwp);
            }
        }
        if (!m_bSpecialFeaturesEnabled) {
            // The PTT row needs both SIP and the PTT setting.
            if (m_bSIPenabled && m_bUsePTT) {
                addMenuEntry(R.string.records_menu_ptt, at.newvoice.mobicall.R.drawable.ptt, eMenuMoreAction.ptt);
            }

            // The call row needs call requests enabled and either SIP or a non-empty default
            // number, since the call dialog offers a SIP call and a GSM call to that number.
            // Example: with SIP off and an empty number the row stays hidden even when call
            // requests are on.
            String strNumber = NApplication.getApplicationSharedPreferences().getString("etDefaultNumber", "");
            if (m_bCallRequests && (m_bSIPenabled || !strNumber.isEmpty())) {
                addMenuEntry(R.string.records_menu_launch_call, at.newvoice.mobicall.R.drawable.ic_action_call, eMenuMoreAction.launchcall);
            }

            if (m_useNVX) {
                addMenuEntry(R.string.nvx, at.newvoice.mobicall.R.drawable.connection, eMenuMoreAction.launchnvx);
            }
        }

        if (!m_bSpecialFeaturesEnabled) {
            // The camera row needs both the camera setting and at least one camera in the last
            // launch request.
            if (m_bShowCameras && mCameraListSize > 0) {
                addMenuEntry(R.string.records_menu_camera, R.drawable.video_camera, eMenuMoreAction.cameras);
            }

            if (m_useWebServices)
                addMenuEntry(R.string.menu_services, at.newvoice.mobicall.R.drawable.connection, eMenuMoreAction.webServices);
        }

        // This row and the next two are added unconditionally, so the lists are never empty after
        // a build and the dialog below is always created.
        addMenuEntry(R.string.records_menu_features_overview, at.newvoice.mobicall.R.drawable.star, eMenuMoreAction.featuresOverview);

        addMenuEntry(R.string.records_menu_about, at.newvoice.mobicall.R.drawable.info_small, eMenuMoreAction.about);

        // call new method which returns icon resource id for language flag.
        addMenuEntry(R.string.menu_lang, Utils.getLanguageResource(), eMenuMoreAction.language);

        if (m_subMenuItems.isEmpty())
            return;

        // Cancelling the main dialog clears the whole menu stack, since there is no parent menu to
        // return to.
        m_menuMore = new ADialog(m_Context, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_MenuStack.clear();
                m_menuMore.dismiss();
            }
        });
        m_menuMore.setType(ADialog.Type.list);
        m_menuMore.setTitle(getString(R.string.records_menu_more));
        m_menuMore.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);
        // If building or attaching the adapter throws, the stack trace is printed and the rest of
        // the setup, including the click listener, still runs.
        try {
            mMainAdapter = new DialogListAdapter(m_Context, m_subMenuItems.toArray(new String[m_subMenuItems.size()]), Utils.getInts(m_subMenuIcons));

            m_menuMore.setAdapter(mMainAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Finds the action by row position, which relies on the adapter and m_subMenuActions
        // coming from the same build.
        mMainListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Main menu
                addMenu(eMenuTypes.main);

                // The main menu is pushed before dispatching, so cancelling whatever sub-menu
                // opens next pops it, and m_BackPress brings the main menu back through
                // showMenuMore.
                switch (m_subMenuActions.get(position)) {
                    case hotel:
                        m_HotelMenu.showHotelMenu();
                        break;
                    case cameras:
                        // Cameras, alarm selection and task selection share one list handler and
                        // differ only in the code passed to it: 102, 100 and 101 respectively.
                        m_launchMenuHandler.showDynamicList(102);
                        break;
                    case connection:
                        m_menuServerHandler.showMenuConnection();
                        break;
                    case presence:
                        m_presenceMenuHandler.showPresenceDialog();
                        break;
                    case opentasklist:
                        // start the open tasks activity here
                        Intent launchopentasks = new Intent(m_OwnerActivity, OpenTasksActivity.class);
                        launchopentasks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        m_OwnerActivity.startActivity(launchopentasks);
                        break;
                    case alarmselection:
                        m_launchMenuHandler.showDynamicList(100);
                        break;
                    case taskselection:
                        m_launchMenuHandler.showDynamicList(101);
                        break;
                    case ptt:
                        m_menuPTT.showPTTMenu();
                        break;
                    case launchcall:
                        // The default number is read again at click time, so a change made since
                        // the menu was built is picked up.
                        String strNumber = NApplication.getApplicationSharedPreferences().getString("etDefaultNumber", "");
                        showLaunchCallDialog(m_OwnerActivity, strNumber);
                        break;
                    case launchnvx:
                        launchNVX(m_OwnerActivity);
                        break;
                    case about:
                        new AboutDialogHandler(m_OwnerActivity).show();
                        break;
                    case language:
                        m_menuLanguage.show();
                        break;
                    case mandownreset:
                        loadPasswordDialog();
                        break;
                    // Stops lone-worker mode when it is active and otherwise opens the test
                    // activity. The row's label changes only when setLWPActive or setLWPInactive
                    // is called.
                    case lwp:
                        // toggle the lone worker mode
                        if (mLWPActive) {
                            // stop the lwp timer
                            NReceiver.getMobiService().stopLoneWorker();
                        } else {
                            // start the lwp test screen
                            Intent lwpActivity = new Intent(m_OwnerActivity, LWPTestActivity.class);
                            lwpActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            m_OwnerActivity.startActivity(lwpActivity);
                        }
                        break;
                    case startrondier:
                        m_OwnerActivity.switchTracingMe();
                        break;
                    case featuresOverview:
                        if (mFeaturesOverviewHandler != null) {
                            mFeaturesOverviewHandler.showFeatureOverviewDialog();
                        }
                        break;
                    case webServices:
                        Utils.showWebServicesScreen(m_OwnerActivity);
                        break;
                }
                // Every action closes the drawer afterwards, including the actions that open
                // another dialog.
                hideMenuMore(); // Close Drawer
            }
        };
        m_menuMore.setOnItemClickListener(mMainListener);
    }

    /**
     * Opens the owner's drawer on the left. The dialog m_menuMore is not shown by this method, so
     * returning to the main menu from the back stack reopens the drawer.
     */
    public void showMenuMore() {
        mDrawer.openDrawer(Gravity.LEFT);
    }

    /**
     * Closes the drawer only if it is open.
     */
    private void hideMenuMore() {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Shared cancel listener handed to every sub-handler. On cancel it pops the top menu type and
     * reopens that menu; with an empty stack it does nothing, so the cancelled dialog just closes.
     * Example: clicking PTT pushes main, so cancelling the PTT menu pops main and opens the drawer
     * again.
     */
    public DialogInterface.OnCancelListener m_BackPress = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (!m_MenuStack.empty()) {
                // -- POP
                eMenuTypes thisMenu = m_MenuStack.pop();
                Log.v("MENUSTACK", "--> (pop " + thisMenu + ") values: " + m_MenuStack.toString());

                switch (thisMenu) {
                    case main:
                        showMenuMore();
                        break;
                    case connection:
                        m_menuServerHandler.showMenuConnection();
                        break;
                    case servers:
                        m_menuServerHandler.showMenuServers();
                        break;
                    case launchcall:
                        m_launchcallHandler.showDialogLaunchCall();
                        break;
                    case contactselection:
                        m_launchcallHandler.showMenuContactSelection();
                        break;
                    case ptt:
                        m_menuPTT.showPTTMenu();
                        break;
                    case hotel:
                        m_HotelMenu.showHotelMenu();
                        break;
                    case minibar:
                        m_MenuMinibar.showMinibarMenu();
                        break;
                    case minibar_overview:
                        m_MenuMinibar.showMiniBarOverview();
                        break;
                }
            }
        }
    };

    /**
     * Clears the flag first so that only differences found by this load count. The man-down check
     * forces a rebuild, so the reset row follows the alarm state even when no setting has changed.
     */
    public void reloadMenuMore() {
        // reset the configuration changed setting and refresh the config
        mConfigurationChanged = false;
        loadSettings();

        // if the configuration changed menu contents needs to be refreshed
        // also check if the manDownReset button has to be added to the menu
        if (mConfigurationChanged || ManDown.getInstance().canBeCancelled()) {
            mConfigurationChanged = false;
            createMenuMore();
        }
    }

    /**
     * Asks the presence handler to refresh its list when the receiver gets the refresh action.
     */
    private void refreshListOfPresences() {
        if (m_presenceMenuHandler != null) {
            m_presenceMenuHandler.notifyDataSetChangedForPresences();
        }
    }

    public void dismissFeaturesOverviewDialog() {
        if (mFeaturesOverviewHandler != null) {
            mFeaturesOverviewHandler.dismiss();
        }
    }

    /**
     * m_menuMore is already set by the constructor's createMenuMore call, because at least three
     * rows are always added.
     */
    public void dismiss() {
        m_menuMore.dismiss();
    }

    private String getString(int res) {
        return m_Context.getString(res);
    }

    /**
     * Stack.add appends at the top, the same end that pop removes from, so this behaves as a push.
     */
    private void addMenu(eMenuTypes type) {
        m_MenuStack.add(type); // ++ PUSH

        Log.v("MENUSTACK", "--> (add " + type + ")" + "values: " + m_MenuStack.toString());
    }

    /**
     * Marks the list as received, then opens the minibar activity only if the progress dialog is
     * still showing. If that dialog is gone, no activity is started.
     */
    private void receivedHotelData() {
        m_dlgHandler.listReceived();
        Log.d("MCALL", "Records activity received hotel data");
        if (m_dlgHandler.processDialogisShowing()) {
            m_dlgHandler.dismissProcessDialog();
            Intent intent = new Intent(m_Context, MinibarActivity.class);
            m_Context.startActivity(intent);
        }
    }

    public LaunchCallDialogHandler getCallHandler() {
        return m_launchcallHandler;
    }

    public DialogHandler getDialogHandler() {
        return m_dlgHandler;
    }

    public ContactsDialogHandler getContactsHandler() {
        return m_contactsdlgHandler;
    }

    /**
     * The waiting dialog is hidden before the room status list is shown.
     */
    private void receivedRoomStatus() {
        m_rstdlgHandler.hideWaitingDialog();
        m_rstdlgHandler.showRoomStatusList();
    }

    /**
     * The waiting dialog is hidden before the minibar overview opens.
     */
    private void receivedMinibarStatus() {
        m_dlgHandler.hideWaitingDialog();
        m_MenuMinibar.showMiniBarOverview();
    }

    public PTTMenuHandler getPTTMenu() {
        return m_menuPTT;
    }

    public LaunchMenuHandler getLaunchMenu() {
        return m_launchMenuHandler;
    }

    /**
     * Called when a requested list has arrived: the progress dialog is closed and the list is
     * marked as received before the launch dialog for that request type opens.
     */
    public void showLaunchDialogOnListReceived(int requestType) {
        m_dlgHandler.dismissProcessDialog();
        m_dlgHandler.listReceived();
        m_launchMenuHandler.showLaunchDialog(requestType);
    }

    /**
     * Returns true after any build, because the three unconditional rows keep the list non-empty.
     */
    public boolean hasMenuMore() {
        return !m_subMenuItems.isEmpty();
    }

    public void clearMenuStack() {
        m_MenuStack.clear();
    }

    @Override
    public void onAddMenu(eMenuTypes menu) {
        // Lets sub-handlers push their own menu type onto the shared stack.
        addMenu(menu);
    }

    @Override
    public void onPopMenuStack() {
        // Stack.pop throws EmptyStackException on an empty stack, so this needs at least one
        // pushed entry.
        m_MenuStack.pop();
    }

    @Override
    public void onClearMenuStack() {
        clearMenuStack();
    }

    @Override
    public void onShowContactList() {
        // Opens the contact list through the contacts handler created in the constructor.
        if (m_contactsdlgHandler != null) {
            m_contactsdlgHandler.showContactList();
        }
    }

    /**
     * Show the password dialog for resetting the man down alarm
     */
    private void loadPasswordDialog() {
        // Final so that the button's click listener can read the entered password and dismiss this
        // dialog.
        final PasswordDialog pwd = new PasswordDialog(m_Context);

        pwd.setTitle(R.string.man_down_reset);
        // The back key is registered with an empty callback, so pressing it runs no code here.
        pwd.setCallbackButtons(new int[]{KeyEvent.KEYCODE_BACK}, new IButtonPressed() {
            @Override
            public void onKeyPressed(int keyCode, KeyEvent event) {
            }
        });
        pwd.setButton(getString(R.string.dialog_about_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expected password comes from preferences, with a built-in default when it is
                // unset. compareTo returning 0 means an exact, case-sensitive match.
                String panicPass = NApplication.getApplicationSharedPreferences().getString("mdSoundResetPassword", "1234");
                String enteredPass = pwd.getPassword();

                // The dialog closes on every submit, right or wrong, so after a wrong entry the
                // reset row has to be clicked again.
                pwd.dismiss();
                if (enteredPass.compareTo(panicPass) == 0) {
                    // cancel the manDown sound alert
                    ManDown manDown = ManDown.getInstance();
                    // Only a matching password cancels the man-down alarm, and only when a ManDown
                    // instance exists.
                    if (manDown != null) {
                        manDown.cancelManDownAlarm();
                    }
                } else {
                    ShowWrongPassMsg();
                    pwd.dismiss();
                }
            }
        });
        pwd.show();
    }

    private void ShowWrongPassMsg() {
        Toast.makeText(m_Context, R.string.wrong_password, Toast.LENGTH_LONG).show();
    }

    public DialogListAdapter getMainAdapter() {
        return mMainAdapter;
    }

    public AdapterView.OnItemClickListener getMainClickListener() {
        return mMainListener;
    }

    /**
     * Rebuilds at once so the lone-worker row switches to its stop label. This replaces the
     * dialog, adapter and listener.
     */
    public void setLWPActive() {
        mLWPActive = true;
        createMenuMore();
    }

    /**
     * Rebuilds so the lone-worker row switches back to its start label.
     */
    public void setLWPInactive() {
        mLWPActive = false;
        createMenuMore();
    }

    /**
     * Show dialog with 2 options for launching a call GSM or SIP
     *
     * @param context context for the dialog
     * @param number  default number for the call
     */
    private void showLaunchCallDialog(final Context context, final String number) {
        // Row 0 is the VoIP entry and row 1 the GSM entry, matching the order of the string and
        // icon arrays given to the adapter.
        final ADialog callDialog = new ADialog(context);
        callDialog.setTitle(getString(R.string.call_number) + " " + number);
        callDialog.setType(ADialog.Type.list);
        callDialog.setIcon(at.newvoice.mobicall.R.drawable.ic_action_call);
        callDialog.setAdapter(new DialogListAdapter(context,
                new String[]{getString(R.string.records_menu_launch_call_voip),
                        getString(R.string.records_menu_launch_call_gsm)
                },
                new int[]{at.newvoice.mobicall.R.drawable.web_small,
                        at.newvoice.mobicall.R.drawable.call_small
                }));
        callDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                switch (pos) {
                    case 0: // SIP CALL
                        SIPService sipService = SIPService.getInstance();
                        // Both SIP checks return before callDialog.dismiss, so on failure the
                        // toast appears and the choice dialog stays open.
                        if (!sipService.isSIPAvailable()) {
                            Toast.makeText(context, R.string.sip_disabled, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!sipService.isRegistered()) {
                            Toast.makeText(context, R.string.sip_register_fail, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(context, CallActivity.class);
                        // Launch a SIP call using the default number.
                        intent.putExtra("NV_START_CALLBACK_NUMBER", number);
                        intent.putExtra("NV_START_CALLBACK_NUMBER_USEVOIP", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case 1: // GSM CALL
                        // An empty number shows a toast instead of dialling, and in both GSM
                        // outcomes the dialog is then dismissed. The log line is written only when
                        // Utils.GSMCall returns true.
                        if (number.isEmpty()) {
                            Toast.makeText(context, R.string.no_number_selected, Toast.LENGTH_LONG).show();
                        } else {
                            if (Utils.GSMCall(number, context))
                                Log.i("MCALL", context.getResources().getString(R.string.sip_calling) + " default number using GSM: " + number);
                        }
                        break;
                }
                callDialog.dismiss();
            }
        });
        callDialog.show();
    }

    /**
     * Does nothing unless the useNVX preference is set at click time, even though the row itself
     * was added from the value loaded earlier.
     */
    private void launchNVX(Context context) {
        SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();

        // launch the NVX directly if this option is enabled.
        if (sharedPreferences.getBoolean("useNVX", false)) {
            Log.d("MCALL", "Launch the NVX application");

            // build the address with the server I.P. and port 9090.
            String nvxIPAddress = sharedPreferences.getString("ebServerIP", "");
            String nvxClientID = sharedPreferences.getString("ebClientID", "");
            // Last user set timeout value for loading NVX
            int nvxTimeout = Integer.parseInt(sharedPreferences.getString("etNVXTime", "30"));

            // launch the in app web browser with the I.P address of the NVX application.
            Intent launchWebBrowser = new Intent(context, WebViewActivity.class);
            // Determine if the ClientID should be used in the URL
            boolean useClientID = sharedPreferences.getBoolean("cbUseClientID", true);
            String nvxURL;
            // When the client ID is used, it starts the query string, so the app-selector
            // parameter is joined with an ampersand; otherwise that parameter starts the query
            // with a question mark. Example: client ID on and default app off gives a query of
            // clientID followed by appselector=true.
            if (useClientID) {
                nvxURL = "http://" + nvxIPAddress + ":9090/?clientID=" + nvxClientID;
            } else {
                nvxURL = "http://" + nvxIPAddress + ":9090/";
            }
            // if the default app should not be started, append the app selector param at the end
            if (!sharedPreferences.getBoolean("cbStartDefaultApp", true)) {
                nvxURL += (useClientID ? "&" : "?") + "appselector=true";
            }
            launchWebBrowser.putExtra("NV_BROWSER_URL", nvxURL);
            launchWebBrowser.putExtra("NV_BROWSER_URL_LOAD_TITLE", getString(R.string.loading_nvx));
            // The loading message names the client ID only when the client ID is part of the
            // address.
            if (useClientID) {
                launchWebBrowser.putExtra("NV_BROWSER_URL_LOAD_MESSAGE",
                        "The NVX application is being loaded using ClientID: " + nvxClientID + " Please be patient");
            } else {
                launchWebBrowser.putExtra("NV_BROWSER_URL_LOAD_MESSAGE",
                        "The NVX application is being loaded. Please be patient");
            }
            // WebViewActivity receives full-screen mode, landscape orientation and the parsed
            // timeout as extras.
            launchWebBrowser.putExtra("NV_BROWSER_FULL_SCREEN", true);
            launchWebBrowser.putExtra("NV_ACTIVITY_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            launchWebBrowser.putExtra("NV_LOAD_TIMEOUT", nvxTimeout);
            context.startActivity(launchWebBrowser);
        }
    }
}
