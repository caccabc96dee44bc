/*
 * Builds and runs the side drawer's menu for a records screen. It reads feature flags from shared
 * preferences and list sizes from the application's launchables, then fills parallel lists of
 * labels, icons and actions that back a list dialog and its click listener. A broadcast receiver,
 * registered by the constructor, sends status, camera and connection-error intents on to the
 * submenu handlers. A stack of menu types is shared with every handler through one cancel
 * listener, so cancelling a sub-dialog reopens the menu it was opened from. reloadDrawerMenu
 * rebuilds the entries only when a setting changed or a man-down alarm can be cancelled.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import at.newvoice.mobicall.CallActivity;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.PasswordDialog;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.ui.MinibarActivity;
import at.newvoice.mobicall.ui.OpenTasksActivity;
import at.newvoice.mobicall.ui.records.RecordsActivity;
import at.newvoice.mobicall.ui.web.WebUtils;
import at.newvoice.mobicall.ui.web.WebViewActivity;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.handler.AboutDialogHandler;
import ch.newvoice.mobicall.handler.CameraDialogHandler;
import ch.newvoice.mobicall.handler.ContactsDialogHandler;
import ch.newvoice.mobicall.handler.DialogHandler;
import ch.newvoice.mobicall.handler.FeaturesOverviewHandler;
import ch.newvoice.mobicall.handler.LaunchCallDialogHandler;
import ch.newvoice.mobicall.handler.RequestHandler;
import ch.newvoice.mobicall.handler.RoomStatusDialogHandler;
import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.lwp.ManDown;
import ch.newvoice.mobicall.lwp.ManDownTestActivity;
import ch.newvoice.mobicall.pathFinding.PathFindingPureFragment;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.Utils;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Implements NavigationInterface so that each submenu handler, which is given this instance, can
 * push, pop and clear the shared menu stack and ask for the contact list.
 */
public class DrawerMenu implements NavigationInterface {

    /**
     * Action names for the broadcasts this menu listens to. The receiver is registered as not
     * exported, so intents with these actions from other apps are not delivered to it.
     */
    public static final String INTENT_ACTION_CONNECTION_ERROR = "NV_CONNECTION_ERROR";
    public static final String INTENT_ACTION_RECEIVED_ROOM_STATUS = "NV_HOTEL_RECEIVED_ROOM_STATUS";
    public static final String INTENT_ACTION_RECEIVED_MINIBAR_STATUS = "NV_MINIBAR_STATUS_RECEIVED";
    public static final String INTENT_ACTION_HOTEL_DATA_RECEIVED = "NV_HOTEL_DATA_RECEIVED";
    public static final String INTENT_ACTION_PRESENCE_STATUS_CHANGED = "NV_PRESENCE_STATUS_CHANGE";
    public static final String INTENT_ACTION_ALARM_CAMERA_RECEIVED = "NV_ALARM_CAMERA_RECEIVED";
    private final Context mContext;
    private final RecordsActivity mOwnerActivity;
    private final ConnectionManager mConnectionManager;
    private final DrawerLayout mDrawer;
    private final DialogHandler m_dlgHandler;
    private final RoomStatusDialogHandler m_roomStatusDialogHandler;
    private final MinibarMenuHandler m_MenuMinibar;
    private final HotelMenuHandler m_HotelMenu;
    private final LaunchMenuHandler m_launchMenuHandler;
    private final PTTMenuHandler m_menuPTT;
    private final LanguageMenuHandler m_menuLanguage;
    private final ContactsDialogHandler m_contactsDialogHandler;
    private final LaunchCallDialogHandler m_launchCallDialogHandler;
    private final CameraDialogHandler m_cameraDialogHandler;
    private final PresenceMenuHandler m_presenceMenuHandler;
    private final FeaturesOverviewHandler mFeaturesOverviewHandler;

    /**
     * Dispatches on the intent action, and an intent without an action is ignored. Two actions are
     * matched by literal strings rather than constants, so any sender must use exactly the strings
     * that registerReceiver adds to the filter.
     */
    private final BroadcastReceiver m_MenuMoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case INTENT_ACTION_RECEIVED_ROOM_STATUS:
                        receivedRoomStatus();
                        break;
                    case INTENT_ACTION_RECEIVED_MINIBAR_STATUS:
                        receivedMinibarStatus();
                        break;
                    case INTENT_ACTION_HOTEL_DATA_RECEIVED:
                        receivedHotelData();
                        break;
                    case INTENT_ACTION_PRESENCE_STATUS_CHANGED:
                        m_contactsDialogHandler.updatePresence();
                        break;
                    case "INTENT_ACTION_PRESENCE_REFRESH_LIST":
                        refreshListOfPresences();
                        break;
                    case "MANDOWN_NO_RESPONSE":
                        reloadDrawerMenu();
                        break;
                    case INTENT_ACTION_ALARM_CAMERA_RECEIVED:
                        // The progress dialog is dismissed and the camera list marked as received
                        // before the camera dialog opens, so the user never sees the waiting
                        // dialog on top of the camera list.
                        m_dlgHandler.dismissProcessDialog();
                        m_dlgHandler.camsReceived();
                        m_cameraDialogHandler.launchCameraDialog();
                        break;
                    case INTENT_ACTION_CONNECTION_ERROR:
                        // The error is shown only when the master and supervisor links are both
                        // down and neither is retrying. While either one is connected or
                        // connecting the broadcast is dropped, and it is also dropped when it
                        // carries no extras.
                        if (mConnectionManager != null && !mConnectionManager.isMasterConnected() && !mConnectionManager.isMasterConnecting() &&
                                !mConnectionManager.isSupervisorConnected() && !mConnectionManager.isSupervisorConnecting()) {
                            if (intent.getExtras() != null) {
                                String connectionError = intent.getExtras().getString("NV_CONNECTION_ERROR_MESSAGE");
                                m_dlgHandler.showErrorDialog(connectionError);
                                // Passes the same message on, which Utils uses to decide whether
                                // to switch between Wi-Fi and mobile data.
                                Utils.checkAndSwitchToWifiMobileData(connectionError);
                            }
                        }
                        break;
                }
            }
        }
    };
    /**
     * Menus to return to, most recent on top. Items are pushed by addMenu and onAddMenu and popped
     * by m_BackPress or onPopMenuStack.
     */
    private final Stack<eMenuTypes> m_MenuStack = new Stack<>();
    /**
     * Cancel listener given to every handler. Cancelling any sub-dialog pops the top entry and
     * reopens that menu. For example, a drawer click pushes main, and cancelling the dialog it
     * opened pops main and reopens the drawer. When the stack is empty, nothing reopens.
     */
    public DialogInterface.OnCancelListener m_BackPress = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (!m_MenuStack.empty()) {
                eMenuTypes mMenu = m_MenuStack.pop();

                L.v("--> (pop " + mMenu + ") values: " + String.valueOf(m_MenuStack));
                switch (mMenu) {
                    case main:
                        showMenuMore();
                        break;
                    case launchcall:
                        m_launchCallDialogHandler.showDialogLaunchCall();
                        break;
                    case contactselection:
                        m_launchCallDialogHandler.showMenuContactSelection();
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
     * Dialog built by createDrawerMenu. It is replaced on each rebuild and stays unset if the menu
     * was never built.
     */
    private ADialog m_menuMore;
    private DialogListAdapter mMainAdapter;
    private AdapterView.OnItemClickListener mMainListener;
    /**
     * Labels, icons and actions are parallel lists: adapter row i shows label i and icon i, and
     * the click listener runs action i. They must only grow together through addMenuEntry.
     */
    private ArrayList<String> m_subMenuItems;
    private ArrayList<Integer> m_subMenuIcons;
    private final ArrayList<DrawerMenuAction> m_subMenuActions = new ArrayList<>();
    /**
     * Feature flags filled by loadSettings. The initial values act as the old values in the first
     * comparison done by checkBoolean.
     */
    private boolean m_bCallRequests = true;
    private boolean m_bSIPenabled;
    private boolean m_bShowCameras = true;
    private boolean m_bUsePTT = true;
    private boolean m_bHotelEnabled = false;
    private boolean m_bManDownActive = false;
    private boolean m_bIstracing = false;
    private boolean m_bSpecialFeaturesEnabled = false;
    private boolean m_useNVX = false;
    private boolean m_showPathFinding = false;
    private boolean m_useWebServices = false;
    private boolean m_showPresenceStatusMenu = false;
    private boolean mConfigurationChanged;
    /**
     * Sizes copied from the launchables. They stay zero until launchables exist, and a positive
     * value makes the alarm, task or camera entry appear.
     */
    private int mCameraListSize = 0;
    private int mAlarmsTaesAndCalls = 0;
    private int mTaskListSize = 0;

    /**
     * Every handler gets the same m_BackPress and this instance. DialogHandler is created before
     * the minibar and launch handlers that take it, and the minibar and room-status handlers
     * before HotelMenuHandler. The owner must already provide its drawer and a service with a
     * connection manager. Settings are loaded before the menu is built because the entries depend
     * on them.
     */
    public DrawerMenu(RecordsActivity owner, boolean bContactsEnabled, RequestHandler handler, final String phone, String imageURL, String strTitle) {

        mContext = owner;
        mOwnerActivity = owner;
        mDrawer = owner.getDrawer();
        mConnectionManager = owner.getMobiService().getConnectionManager();
        m_dlgHandler = new DialogHandler(owner, m_BackPress, this);
        m_roomStatusDialogHandler = new RoomStatusDialogHandler(mOwnerActivity, m_BackPress, this);
        m_MenuMinibar = new MinibarMenuHandler(owner, m_BackPress, this, m_dlgHandler);
        m_HotelMenu = new HotelMenuHandler(mOwnerActivity, m_BackPress, this, m_MenuMinibar, m_roomStatusDialogHandler);
        m_launchMenuHandler = new LaunchMenuHandler(owner, m_BackPress, this, m_dlgHandler);
        m_menuPTT = new PTTMenuHandler(owner, m_BackPress, this);
        m_menuLanguage = new LanguageMenuHandler(owner, m_BackPress, this);
        m_contactsDialogHandler = new ContactsDialogHandler(owner, m_BackPress, bContactsEnabled, this);
        m_launchCallDialogHandler = new LaunchCallDialogHandler(owner, m_BackPress, this, bContactsEnabled, handler, phone, imageURL, strTitle);
        m_cameraDialogHandler = new CameraDialogHandler(owner, m_BackPress, this);
        m_presenceMenuHandler = new PresenceMenuHandler(owner, m_BackPress, this);
        mFeaturesOverviewHandler = new FeaturesOverviewHandler(owner);

        loadSettings();
        createDrawerMenu();
        registerReceiver();
    }

    /**
     * Subscribes the receiver to every action it switches on. Pair each call with
     * unRegisterReceiver when the owner goes away.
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
        ContextCompat.registerReceiver(mContext, m_MenuMoreReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unRegisterReceiver() {

        try {
            // Android throws IllegalArgumentException when the receiver is not registered, so a
            // second unregister call is absorbed here without effect.
            mContext.unregisterReceiver(m_MenuMoreReceiver);
        } catch (IllegalArgumentException e) {
            // nothing to do
        }
    }

    /**
     * Refreshes the list sizes and flags. mConfigurationChanged is set whenever launchables are
     * present, even when their sizes are unchanged, so a reload with loaded launchables always
     * rebuilds the menu.
     */
    private void loadSettings() {

        if (mOwnerActivity != null) {
            MSGLaunchables launchables = mOwnerActivity.getNApplication().getLaunchablesOwner().getLaunchables();
            if (launchables != null) {
                mCameraListSize = launchables.getCameraList().size();
                mAlarmsTaesAndCalls = launchables.getAlarmsTaesAndCalls().size();
                mTaskListSize = launchables.getTaskList().size();
                mConfigurationChanged = true;
            }
        }
        SharedPreferences options = NApplication.getApplicationSharedPreferences();
        // Read directly, not through checkBoolean, so a change of this setting alone does not set
        // mConfigurationChanged.
        m_bSIPenabled = options.getBoolean("useSIP", false);
        m_bUsePTT = checkBoolean("usePTT", false, m_bUsePTT);
        m_bShowCameras = checkBoolean("cbEnableCameras", true, m_bShowCameras);
        m_bCallRequests = checkBoolean("cbEnableCallRequest", true, m_bCallRequests);
        m_bHotelEnabled = checkBoolean("useHotelApplications", false, m_bHotelEnabled);
        m_bManDownActive = checkBoolean("useManDown", false, m_bManDownActive);
        // Tracing state and special features come from the owner and Utils instead of preferences,
        // but they are still compared with their old values.
        m_bIstracing = checkBoolean(m_bIstracing, mOwnerActivity.isTracing());
        m_bSpecialFeaturesEnabled = checkBoolean(m_bSpecialFeaturesEnabled, Utils.areSpecialHBAFeaturesEnabled());
        m_useNVX = checkBoolean("useNVX", false, m_useNVX);
        m_useWebServices = checkBoolean("useWebServices", false, m_useWebServices);
        m_showPresenceStatusMenu = checkBoolean("cbShowPresenceStatusMenu", true, m_showPresenceStatusMenu);
        m_showPathFinding = checkBoolean("enablePathFindingUi", false, m_showPathFinding);
    }

    /**
     * Reads the named preference, using nvDefault when it is absent, and passes it to the
     * comparing overload so that a change is recorded.
     */
    private boolean checkBoolean(String nvName, boolean nvDefault, boolean oldValue) {

        SharedPreferences options = NApplication.getApplicationSharedPreferences();
        boolean newValue = options.getBoolean(nvName, nvDefault);
        return checkBoolean(oldValue, newValue);
    }

    /**
     * Returns newValue and sets mConfigurationChanged when it differs from oldValue; it never
     * clears the flag. For example, old true and new false gives false and sets the flag, while
     * true and true leaves the flag as it was.
     */
    private boolean checkBoolean(boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            mConfigurationChanged = true;
        }
        return newValue;
    }

    /**
     * Appends to all three lists in one step, which keeps their indices aligned for the click
     * listener.
     */
    private void addMenuEntry(int resText, int resIcon, DrawerMenuAction menuAction) {
        m_subMenuItems.add(getString(resText));
        m_subMenuIcons.add(resIcon);
        m_subMenuActions.add(menuAction);
    }

    /**
     * Rebuilds the entries from scratch, and the order of the addMenuEntry calls is the order on
     * screen. In special-features mode the open-task-list entry replaces the alarm, task, PTT,
     * call and NVX entries.
     */
    private void createDrawerMenu() {
        m_subMenuItems = new ArrayList<>();
        m_subMenuIcons = new ArrayList<>();
        m_subMenuActions.clear();

        // The reset entry is first and exists only while ManDown reports that its alarm can be
        // cancelled.
        if (ManDown.getInstance().canBeCancelled()) {
            addMenuEntry(R.string.man_down_reset, at.newvoice.mobicall.R.drawable.rejected_small_n, DrawerMenuAction.mandownreset);
        }

        if (m_showPresenceStatusMenu) {
            addMenuEntry(R.string.menu_presence, at.newvoice.mobicall.R.drawable.presence_n, DrawerMenuAction.presence);
        }

        if (m_bSpecialFeaturesEnabled) {
            addMenuEntry(R.string.menu_open_task_list, at.newvoice.mobicall.R.drawable.tasklist, DrawerMenuAction.opentasklist);
        }

        if (!m_bSpecialFeaturesEnabled) {
            if (mAlarmsTaesAndCalls > 0) {
                addMenuEntry(R.string.records_menu_launchalarm, R.drawable.alert_small, DrawerMenuAction.alarmselection);
            }

            if (mTaskListSize > 0) {
                addMenuEntry(R.string.records_menu_launch_task, at.newvoice.mobicall.R.drawable.task_small_n, DrawerMenuAction.taskselection);
            }
        }

        if (m_bManDownActive) {
            // Label and icon reflect the lone-worker state at build time, and the click handler
            // checks the state again before acting.
            if (ManDown.getInstance().isLwpActive()) {
                addMenuEntry(R.string.records_menu_lwp_stop, at.newvoice.mobicall.R.drawable.offline, DrawerMenuAction.lwp);
            } else {
                addMenuEntry(R.string.records_menu_lwp_start, at.newvoice.mobicall.R.drawable.online, DrawerMenuAction.lwp);
            }
        }

        if (!m_bSpecialFeaturesEnabled) {
            if (m_bSIPenabled && m_bUsePTT) {
                addMenuEntry(R.string.records_menu_ptt, at.newvoice.mobicall.R.drawable.ptt, DrawerMenuAction.ptt);
            }

            SharedPreferences options = NApplication.getApplicationSharedPreferences();
            String defaultNumber = options.getString("etDefaultNumber", "");
            // Needs call requests enabled and a route: SIP, or a non-empty default number for GSM.
            // With SIP off and an empty default number, the entry is hidden.
            if (m_bCallRequests && (m_bSIPenabled || !defaultNumber.isEmpty())) {
                addMenuEntry(R.string.records_menu_launch_call, at.newvoice.mobicall.R.drawable.ic_action_call, DrawerMenuAction.launchcall);
            }

            if (m_useNVX) {
                addMenuEntry(R.string.nvx, at.newvoice.mobicall.R.drawable.connection, DrawerMenuAction.launchnvx);
            }
        }

        if (m_showPathFinding) {
            addMenuEntry(R.string.records_menu_path_finding, at.newvoice.mobicall.R.drawable.path_finding, DrawerMenuAction.pathFinding);
        }

        if (m_bShowCameras) {
            if (mCameraListSize > 0) {
                addMenuEntry(R.string.records_menu_camera, R.drawable.video_camera, DrawerMenuAction.cameras);
            }
        }

        if (m_useWebServices) {
            addMenuEntry(R.string.menu_services, at.newvoice.mobicall.R.drawable.connection, DrawerMenuAction.webServices);
        }

        // These three entries are always added, so the list is never empty by the time of the
        // check below.
        addMenuEntry(R.string.records_menu_features_overview, at.newvoice.mobicall.R.drawable.star_n, DrawerMenuAction.featuresOverview);

        addMenuEntry(R.string.records_menu_about, at.newvoice.mobicall.R.drawable.info_small_n, DrawerMenuAction.about);

        addMenuEntry(R.string.menu_lang, Utils.getLanguageResource(), DrawerMenuAction.language);

        if (m_subMenuItems.isEmpty()) {
            return;
        }

        // Cancelling the main dialog clears the whole stack, so no earlier menu reopens after it.
        m_menuMore = new ADialog(mContext, true, dialog -> {
            m_MenuStack.clear();
            m_menuMore.dismiss();
        });
        m_menuMore.setType(ADialog.Type.list);
        m_menuMore.setTitle(getString(R.string.records_menu_more));
        m_menuMore.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);
        // If building the adapter fails, the stack trace is printed and the dialog is left without
        // an adapter, while the click listener below is still attached.
        try {
            mMainAdapter = new DialogListAdapter(mContext,
                    m_subMenuItems.toArray(new String[]{}),
                    Utils.getInts(m_subMenuIcons));
            m_menuMore.setAdapter(mMainAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each click first pushes main, so cancelling the sub-dialog it opens brings back the
        // drawer through m_BackPress. Then it runs the action at the clicked index and closes the
        // drawer.
        mMainListener = (parent, view, position, id) -> {
            addMenu(eMenuTypes.main);
            switch (m_subMenuActions.get(position)) {
                case launchcall:
                    SharedPreferences options = NApplication.getApplicationSharedPreferences();
                    String defaultNumber = options.getString("etDefaultNumber", "");
                    // The default number is read again at click time, so an edit made after the
                    // menu was built is still used.
                    showLaunchCallDialog(mOwnerActivity, defaultNumber);
                    break;
                case launchnvx:
                    launchNVX(mOwnerActivity);
                    break;
                case alarmselection:
                    // Alarms, tasks and cameras each pass their own list code to the same
                    // LaunchMenuHandler method.
                    m_launchMenuHandler.showDynamicList(100);
                    break;
                case taskselection:
                    m_launchMenuHandler.showDynamicList(101);
                    break;
                case cameras:
                    m_launchMenuHandler.showDynamicList(102);
                    break;
                case hotel:
                    m_HotelMenu.showHotelMenu();
                    break;
                case ptt:
                    m_menuPTT.showPTTMenu();
                    break;
                case language:
                    m_menuLanguage.show();
                    break;
                case mandownreset:
                    loadPasswordDialog();
                    break;
                case about:
                    // A fresh about handler is created on every click and is not kept.
                    AboutDialogHandler aboutDialogHandler = new AboutDialogHandler(mOwnerActivity);
                    aboutDialogHandler.show();
                    break;
                case presence:
                    m_presenceMenuHandler.showPresenceDialog();
                    break;
                case lwp:
                    if (ManDown.getInstance().isLwpActive()) {
                        ManDown.getInstance().stopLoneWorker();
                    } else {
                        // FLAG_ACTIVITY_NEW_TASK is added before starting from the owner activity,
                        // as is also done for the open-task screen.
                        Intent intentLwp = new Intent(mOwnerActivity, ManDownTestActivity.class);
                        intentLwp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mOwnerActivity.startActivity(intentLwp);
                    }
                    break;
                case featuresOverview:
                    if (mFeaturesOverviewHandler != null) {
                        mFeaturesOverviewHandler.showFeatureOverviewDialog();
                    }
                    break;
                case opentasklist:
                    Intent intent = new Intent(mOwnerActivity, OpenTasksActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mOwnerActivity.startActivity(intent);
                    break;
                case webServices:
                    WebUtils.showWebServicesScreen(mOwnerActivity);
                    break;
                case pathFinding:
                    // Finds the fragment by the tag "pathFinding", which the owner activity must
                    // already have added.
                    PathFindingPureFragment pf = (PathFindingPureFragment) mOwnerActivity.getSupportFragmentManager().findFragmentByTag("pathFinding");
                    pf.show();
                    break;
            }

            hideMenuMore();
        };
        m_menuMore.setOnItemClickListener(mMainListener);
    }

    /**
     * Opens the drawer itself. m_menuMore is not shown here.
     */
    public void showMenuMore() {
        mDrawer.openDrawer(Gravity.LEFT);
    }

    /**
     * Closes the drawer only when it is open, so calling this after the drawer has closed does
     * nothing.
     */
    private void hideMenuMore() {

        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Clears the flag, reloads settings and rebuilds when anything changed. It also rebuilds
     * whenever the man-down alarm can be cancelled, so the reset entry appears. The receiver calls
     * it on a MANDOWN_NO_RESPONSE broadcast.
     */
    public void reloadDrawerMenu() {
        mConfigurationChanged = false;
        loadSettings();
        if (mConfigurationChanged || ManDown.getInstance().canBeCancelled()) {
            mConfigurationChanged = false;
            createDrawerMenu();
        }
    }

    /**
     * Tells the presence handler that its list data changed, so an open presence dialog redraws.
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
     * Dismisses the list dialog made by the most recent createDrawerMenu call.
     */
    public void dismiss() {

        m_menuMore.dismiss();
    }

    private String getString(int id) {

        return mContext.getString(id);
    }

    /**
     * Pushes a menu so that m_BackPress can reopen it later, and logs the whole stack.
     */
    private void addMenu(eMenuTypes t) {

        m_MenuStack.add(t);
        L.v("--> (add " + t + ")values: " + String.valueOf(m_MenuStack));
    }

    /**
     * Marks the list as received. The minibar screen opens only while the progress dialog is still
     * showing, that is, while the user is waiting; otherwise the data arrives without opening
     * anything.
     */
    private void receivedHotelData() {

        m_dlgHandler.listReceived();

        L.d("Records activity received hotel data");

        if (m_dlgHandler.processDialogIsShowing()) {
            m_dlgHandler.dismissProcessDialog();
            Intent intent = new Intent(mContext, MinibarActivity.class);
            mContext.startActivity(intent);
        }
    }

    public LaunchCallDialogHandler getCallHandler() {
        return m_launchCallDialogHandler;
    }

    public DialogHandler getDialogHandler() {
        return m_dlgHandler;
    }

    public ContactsDialogHandler getContactsHandler() {
        return m_contactsDialogHandler;
    }

    /**
     * Hides the room-status waiting dialog before showing the list, so only the list stays on
     * screen.
     */
    private void receivedRoomStatus() {

        m_roomStatusDialogHandler.hideWaitingDialog();
        m_roomStatusDialogHandler.showRoomStatusList();
    }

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
     * Dismisses the progress dialog and marks the list as received before showing the launch
     * dialog for listType, the same order used for cameras in the receiver.
     */
    public void showLaunchDialogOnListReceived(int listType) {
        m_dlgHandler.dismissProcessDialog();
        m_dlgHandler.listReceived();
        m_launchMenuHandler.showLaunchDialog(listType);
    }

    public void clearMenuStack() {
        m_MenuStack.clear();
    }

    @Override
    public void onAddMenu(eMenuTypes t) {
        addMenu(t);
    }

    /**
     * Drops the top menu without reopening it. Stack.pop throws EmptyStackException on an empty
     * stack, so callers must have pushed first.
     */
    @Override
    public void onPopMenuStack() {
        m_MenuStack.pop();
    }

    @Override
    public void onClearMenuStack() {
        clearMenuStack();
    }

    /**
     * The null check only guards the handler field; the request is passed straight to the contacts
     * handler.
     */
    @Override
    public void onShowContactList() {
        if (m_contactsDialogHandler != null) {
            m_contactsDialogHandler.showContactList();
        }
    }

    /**
     * Asks for the man-down reset password. The back-key callback is empty, so back does nothing
     * beyond what PasswordDialog does itself.
     */
    private void loadPasswordDialog() {
        final PasswordDialog pwDialog = new PasswordDialog(mContext);
        pwDialog.setTitle(R.string.man_down_reset);
        pwDialog.setCallbackButtons(new int[]{KeyEvent.KEYCODE_BACK}, (dialog, which) -> {
        });
        pwDialog.setButton(getString(R.string.dialog_about_ok), view -> {
            SharedPreferences options = NApplication.getApplicationSharedPreferences();
            // The expected password comes from preferences, with a built-in fallback when none is
            // stored.
            String correctPW = options.getString("mdSoundResetPassword", "1234");

            String enteredPW = pwDialog.getPassword();
            pwDialog.dismiss();

            // The check is an exact, case-sensitive match. A match cancels the man-down alarm; a
            // mismatch shows a toast, and the alarm stays active.
            if (enteredPW.compareTo(correctPW) == 0) {
                ManDown md = ManDown.getInstance();
                if (md != null) {
                    md.cancelManDownAlarm();
                }
            } else {
                showWrongPasswordMessage();
                pwDialog.dismiss();
            }
        });
        pwDialog.show();
    }

    private void showWrongPasswordMessage() {
        Toast.makeText(mContext, R.string.wrong_password, Toast.LENGTH_LONG).show();
    }

    public DialogListAdapter getMainAdapter() {
        return mMainAdapter;
    }

    public AdapterView.OnItemClickListener getMainClickListener() {
        return mMainListener;
    }

    /**
     * Rebuilds the entries from the current fields without reloading settings, unlike
     * reloadDrawerMenu.
     */
    public void refreshMenuItems() {
        createDrawerMenu();
    }

    /**
     * One value per kind of drawer entry, stored in m_subMenuActions and switched on by the click
     * listener.
     */
    private enum DrawerMenuAction {
        mandownreset,
        hotel,
        cameras,
        scan,
        presence,
        opentasklist,
        alarmselection,
        taskselection,
        ptt,
        launchcall,
        launchnvx,
        about,
        lwp,
        featuresOverview,
        webServices,
        language,
        pathFinding
    }

    /**
     * Menus that can be pushed on the stack. m_BackPress has a reopen case for each value.
     */
    public enum eMenuTypes {
        main,
        launchcall,
        contactselection,
        ptt,
        hotel,
        minibar,
        minibar_overview
    }

    /**
     * Shows a two-row choice for phoneNumber. Row 0 is VoIP and row 1 is GSM, following the order
     * of the label and icon arrays.
     */
    private void showLaunchCallDialog(Context mContext, final String phoneNumber) {
        ADialog callSelection = new ADialog(mContext);
        callSelection.setTitle(getString(R.string.call_number) + " " + phoneNumber);
        callSelection.setType(ADialog.Type.list);
        callSelection.setIcon(at.newvoice.mobicall.R.drawable.ic_action_call);
        callSelection.setAdapter(new DialogListAdapter(mContext,
                new String[]{getString(R.string.records_menu_launch_call_voip),
                        getString(R.string.records_menu_launch_call_gsm)},
                new int[]{at.newvoice.mobicall.R.drawable.web_small, at.newvoice.mobicall.R.drawable.call_small}));
        callSelection.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    // the dialog stays open when SIP is not usable
                    SIPService sipService = SIPService.getInstance();
                    if (sipService.isSIPAvailable()) {
                        if (sipService.isRegistered()) {
                            try {
                                // ACTION_DIAL opens the app's SIP call screen with the number
                                // filled in; it does not place the call. If starting it fails, the
                                // error is logged and the dialog still closes.
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + phoneNumber));
                                intent.setClass(mContext, CallActivity.class);
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                                L.e("Could not launch call for number " + phoneNumber);
                            }
                        } else {
                            // Returning here skips the dismiss below, so the user can try again or
                            // cancel.
                            Toast.makeText(mContext, R.string.sip_register_fail, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        Toast.makeText(mContext, R.string.sip_disabled, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case 1:
                    // An empty number only shows a toast, but unlike the VoIP failures the dialog
                    // still closes, because the break reaches the dismiss.
                    if (phoneNumber.isEmpty()) {
                        Toast.makeText(mContext, R.string.no_number_selected, Toast.LENGTH_LONG).show();
                    } else {
                        // Logs only when Utils.GSMCall reports that the call was started.
                        if (Utils.GSMCall(phoneNumber, mContext)) {
                            L.i("MCALL", mContext.getResources().getString(R.string.sip_calling) + " default number using GSM: " + phoneNumber);
                        }
                    }
                    break;
            }
            callSelection.dismiss();
        });

        callSelection.show();
    }

    /**
     * Launches the NVX web application in a {@link WebViewActivity}.
     */
    private void launchNVX(Context context) {

        // The flag is read again at click time, so if NVX was disabled after the menu was built,
        // nothing starts.
        SharedPreferences options = NApplication.getApplicationSharedPreferences();
        boolean enabled = options.getBoolean("useNVX", false);
        if (enabled) {
            L.d("Launch the NVX application");

            final String ip = options.getString("ebServerIP", "");
            final String clientID = options.getString("ebClientID", "");
            // The load timeout is stored as a string preference and parsed here, with a default of
            // "30".
            final int loadTimeout = Integer.parseInt(options.getString("etNVXTime", "30"));
            String url;

            Intent intent = new Intent(context, WebViewActivity.class);

            final boolean useClientID = options.getBoolean("cbUseClientID", true);

            if (useClientID) {
                url = "http://" + ip + ":9090/?clientID=" + clientID;
            } else {
                url = "http://" + ip + ":9090/";
            }

            if (!options.getBoolean("cbStartDefaultApp", true)) {
                url = url + (useClientID ? "&" : "?") + "appselector=true";
            }

            intent.putExtra("NV_BROWSER_URL", url);
            intent.putExtra("NV_BROWSER_URL_LOAD_TITLE", getString(R.string.loading_nvx));
            // The loading message names the client ID only when that ID is part of the URL.
            if (useClientID) {
                intent.putExtra("NV_BROWSER_URL_LOAD_MESSAGE", "The NVX application is being loaded using ClientID: " + clientID + " Please be patient");
            } else {
                intent.putExtra("NV_BROWSER_URL_LOAD_MESSAGE", "The NVX application is being loaded. Please be patient");
            }
            // Extras read by WebViewActivity: full-screen mode, an orientation code and the parsed
            // timeout.
            intent.putExtra("NV_BROWSER_FULL_SCREEN", true);
            intent.putExtra("NV_ACTIVITY_ORIENTATION", 0);
            intent.putExtra("NV_LOAD_TIMEOUT", loadTimeout);
            context.startActivity(intent);
        }
    }
}
