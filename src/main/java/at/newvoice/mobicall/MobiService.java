/*
 * Runs as a sticky foreground service that owns the server connection, alarm ringing and
 * vibration, the paired-watch data channel and several device triggers such as shake, headset and
 * Bluetooth or NFC state. onStartCommand builds everything once: the broadcast receiver, a
 * ConnectionManager, the Wearable client, the shake detector and the open-task polling thread,
 * then connects if the welcome flow is complete. setConnected, setTryToConnect and setDisconnected
 * rebuild the single foreground notification for each connection state and, while mAutoReconnect
 * is set, post reconnect attempts on mMainThreadHandler. startRingAndVibration and
 * stopRingAndVibration share one MediaPlayer, the vibrator and timed stop runnables. Watch
 * requests arrive in onDataChanged by data path and are answered with PutDataMapRequests that echo
 * the stored request ids.
 */
package at.newvoice.mobicall;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;
import at.newvoice.mobicall.data.presence.PresenceOwner;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.messageapi.AssetHelper;
import at.newvoice.mobicall.model.LocationData;
import at.newvoice.mobicall.model.PresenceStatusTypeModel;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.net.HttpCalls;
import at.newvoice.mobicall.phoneStatus.PhoneStatusService;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.records.MSGLoginResponse;
import at.newvoice.mobicall.records.MSGPositionUpdate;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;
import at.newvoice.mobicall.records.MSGSendAlarm;
import at.newvoice.mobicall.records.RecordUpdate;
import at.newvoice.mobicall.ui.BatteryWarningPopUp;
import at.newvoice.mobicall.ui.LockScreenActivity;
import at.newvoice.mobicall.ui.OpenTasksActivity;
import at.newvoice.mobicall.ui.TimeDifferencePopUp;
import at.newvoice.mobicall.ui.base.BasicPopUp;
import at.newvoice.mobicall.ui.records.RecordsActivity;
import at.newvoice.mobicall.ui.welcome.WelcomeController;
import at.newvoice.mobicall.utils.LocationUtil;

import ch.newvoice.mobicall.beacon.BeaconMeasureHistoryModel;
import ch.newvoice.mobicall.beacon.BeaconService;
import ch.newvoice.mobicall.beacon.SiteSurveyResult;
import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.fcm.FcmMessagingService;
import ch.newvoice.mobicall.handler.RequestHandler;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.lwp.ManDown;
import ch.newvoice.mobicall.settings.MobicallServerSettings;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.NotificationUtils;
import ch.newvoice.mobicall.util.ShakeDetector;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.util.ViewUtils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registered as a shared-preference listener, a Wearable data listener and a presence listener;
 * each registration is made in onStartCommand or when the watch client connects, and the
 * preference and presence ones are removed again in onDestroy.
 */
public class MobiService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, DataApi.DataListener, PresenceOwner.IPresenceChangedListener {

	/**
	 * Broadcast on every unplug report, whether or not the headset-off alarm is sent.
	 */
	public static final String HEADSET_UNPLUGGED = "at.newvoice.mobicall.HEADSET_UNPLUGGED";

	/**
	 * Status values taken by headsetStatusChanged; any other value is treated like
	 * HEADSET_STATUS_UNKNOWN.
	 */
	private static final int HEADSET_STATUS_UNPLUGGED = 0;
	private static final int HEADSET_STATUS_PLUGGED = 1;
	private static final int HEADSET_STATUS_UNKNOWN = -1;

	public static final String ACTION_UPDATE_OPEN_TASK_LIST = "ACTION_UPDATE_OPEN_TASK_LIST";
	public static final String INTENT_ACTION_NEW_FCM_MESSAGE = "at.newvoice.mobicall.NEW_FCM_MESSAGE";
	public static final String NEW_FCM_MESSAGE_KEY = "NEW_FCM_MESSAGE_KEY";
	public static final String INTENT_ACTION_ALERT_REQUEST = "at.newvoice.mobicall.ALERT_REQUEST";

	public static final String MOBICALL_DISABLED_WIFI_KEY = "MOBICALL_DISABLED_WIFI_KEY";

	public static final String INTENT_ACTION_STATUS_UPDATE = "STATUS_UPDATED";
	public static final String INTENT_ACTION_PRESENCE_UPDATE = "PRESENCE_UPDATED";

    public static final String INTENT_ACTION_REQUEST_PERMISSION = "at.newvoice.mobicall.INTENT_ACTION_REQUEST_PERMISSION";
    public static final String INTENT_ACTION_PERMISSION_EXTRA = "at.newvoice.mobicall.INTENT_ACTION_PERMISSION_EXTRA";

	public static final String INTENT_ACTION_CONNECTION_UPDATE = "at.newvoice.mobicall.CONNECTION_UPDATE";
	public static final String INTENT_ACTION_CONNECTION_UPDATE_EXTRA_BOOL = "CONNECTED";
	public static final String INTENT_ACTION_PRESENCE_REFRESH_LIST = "INTENT_ACTION_PRESENCE_REFRESH_LIST";
	public static final String ALARM_STATUS_UPDATE_OVER_FCM = "at.newvoice.mobicall.ALARM_STATUS_UPDATE_OVER_FCM";
	public static final String NV3G_POPUP_OVER_FCM = "NV3G_POPUP_OVER_FCM";

	public static final String INTENT_ACTION_LAUNCHMESSAGE_CONFIRMED = "at.newvoice.mobicall.INTENT_ACTION_LAUNCHMESSAGE_CONFIRMED";

	public static final String INTENT_ACTION_CLOSE_ALARM_POPUP = "at.newvoice.mobicall.closealarmpopup";

	public static final String INTENT_ACTION_NEW_MESSAGE = "at.newvoice.mobicall.NEW_MESSAGE";
	public static final String INTENT_ACTION_RECORD_UPDATED = "at.newvoice.mobicall.INTENT_ACTION_RECORD_UPDATED";
	public static final String INTENT_ACTION_RECORD_UPDATED_EXTRA_RECORD_ID = "at.newvoice.mobicall.INTENT_ACTION_RECORD_UPDATED_EXTRA_RECORD_ID";
	public static final String INTENT_ACTION_REFRESH_ESCALATION_MSG_RECORDS = "NV_MESAGE_RECORDS_REFRESH_ESCALATIONS";
	public static final String INTENT_ACTION_OUTGOING_MESSAGE = "at.newvoice.mobicall.OUTGOING_MESSAGE";
	public static final String INTENT_ACTION_MESSAGE_SENT = "at.newvoice.mobicall.MESSAGE_SENT";
	public static final String INTENT_REFRESH_DRAWER_ITEMS = "at.newvoice.mobicall.INTENT_REFRESH_DRAWER_ITEMS";
	public static final String INTENT_ACTION_SYNC_RECORDS_WATCH = "at.newvoice.mobicall.INTENT_ACTION_SYNC_RECORDS_WATCH";

	public static final String INTENT_ACTION_PTT_DOWN_BUTTON = "android.intent.action.PTT.down";
	public static final String INTENT_ACTION_PTT_UP_BUTTON = "android.intent.action.PTT.up";
	public static final String INTENT_ACTION_SONIM_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
	public static final String INTENT_ACTION_SONIM_KEY_UP = "com.sonim.intent.action.SOS_KEY_UP";
	public static final String INTENT_ACTION_SONIM_GREEN_KEY_DOWN = "com.sonim.intent.action.GREEN_KEY_DOWN";
	public static final String INTENT_ACTION_SOS_BUTTON = "android.intent.action.SOS_BUTTON";


	public static final String INTENT_ACTION_WEAR_ACCEPT = "at.newvoice.mobicall.wear.accept";
	public static final String INTENT_ACTION_WEAR_REJECT = "at.newvoice.mobicall.wear.reject";
	public static final String INTENT_ACTION_RECORD_ID = "at.newvoice.mobicall.wear.messagerecordID";

	public static final String INTENT_ACTION_LOG_OTHER_PROCESS = "at.newvoice.mobicall.INTENT_ACTION_LOG_OTHER_PROCESS";
	public static final String INTENT_ACTION_LOG_OTHER_PROCESS_EXTRA = "at.newvoice.mobicall.INTENT_ACTION_LOG_OTHER_PROCESS_EXTRA";

	public final static String INTENT_ACTION_CAMERA_OPEN = "NV_CAMERA_ACTION_OPEN";
	public static final String INTENT_ACTION_MSG_NOT_VALID_ANYMORE = "NV_MSG_NOT_VALID_ANYMORE";
	public static final String INTENT_ACTION_CONNECTION_ERROR_EXTRA_MSG = "NV_CONNECTION_ERROR_MESSAGE";
	public static final String INTENT_ACTION_START_CALLBACK = "NV_START_CALLBACK";

	public static final String INTENT_ACTION_START_DOWNLOAD = "NV_START_DOWNLOAD";
	public static final String INTENT_ACTION_START_DOWNLOAD_SIZE = "NV_START_DOWNLOAD_SIZE";
	public static final String INTENT_ACTION_UPDATE_DOWNLOAD = "NV_UPDATE_DOWNLOAD";
	public static final String INTENT_ACTION_UPDATE_DOWNLOAD_SIZE = "NV_UPDATE_DOWNLOAD_SIZE";

	public static final String INTENT_ACTION_NOTIFY_PAGER_ADAPTER_DATA_CHANGED = "at.newvoice.mobicall.INTENT_ACTION_NOTIFY_PAGER_ADAPTER_DATA_CHANGED";
	public static final String INTENT_ACTION_RINGTONE_RECEIVED = "at.newvoice.mobicall.NV_RINGTONE_RECEIVED";
	public static final String INTENT_ACTION_RINGTONE_RECEIVED_EXTRA_ID = "at.newvoice.mobicall.NV_RINGTONE_RECEIVED_EXTRA_ID";
	public static final String INTENT_ACTION_SEND_APPLICATION_LOGS = "NV_APPLICATION_LOGS";
	public static final String ACTION_SEND_UPDATES_TO_SERVER = "ACTION_SEND_UPDATES_TO_SERVER";
	public static final String ACTION_UPDATE_CONNECTION_STATUS_ICONE = "ACTION_UPDATE_CONNECTION_STATUS_ICONE";
	public static final String ACTION_UPDATE_BLUETOOTH_ICON = "ACTION_UPDATE_BLUETOOTH_ICON";
	public static final String ACTION_CHANGE_WIFI_STATE = "ACTION_CHANGE_WIFI_STATE";
	public static final String ACTION_REGENERATE_FCM_TOKEN = "ACTION_REGENERATE_FCM_TOKEN";

	public static final String INTENT_ACTION_MAN_DOWN_RECOVERED = "MANDOWN_RECOVERED";
	public static final String INTENT_ACTION_MAN_DOWN_POPUP_IS_OK = "MANDOWN_POPUP_IS_OK";
	public static final String INTENT_ACTION_MAN_DOWN_POPUP_SEND_NOW = "MANDOWN_POPUP_SEND_NOW";
	public static final String INTENT_ACTION_MAN_DOWN_NO_RESPONSE = "MANDOWN_NO_RESPONSE";
	public static final String INTENT_ACTION_MAN_DOWN_SEND_ALARM_RECOVER = "MANDOWN_POPUP_SEND_RECOVER";

	public static final String INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE = "at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE";
	public static final String INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE_EXTRA = "at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE_EXTRA";
	public static final String INTENT_ACTION_START_VIBRATION_AND_RING_IF_ACTIVE_ALARMS_EXIST = "INTENT_ACTION_START_VIBRATION_AND_RING_IF_ACTIVE_ALARMS_EXIST";

	public static final String INTENT_ACTION_BLE_BUTTON_STATUS_UPDATE = "BLE_BUTTON_STATUS_UPDATE";

    public static final String INTENT_ACTION_BEACON_POSITION_CHANGED = "at.newvoice.mobicall.INTENT_ACTION_BEACON_POSITION_CHANGED";

	public static final String INTENT_ACTION_START_LWP = "at.newvoice.mobicall.INTENT_ACTION_START_LWP";
	public static final String INTENT_ACTION_STOP_LWP = "at.newvoice.mobicall.INTENT_ACTION_STOP_LWP";

	/**
	 * 30000 ms: the wait before the disconnection warning, and the re-check interval while a phone
	 * call keeps postponing it.
	 */
	private static final int DISCONNECTION_WARNING_TIMEOUT = 30 * 1000;
	/**
	 * Message codes handled by GUIHandler; each maps to a case in the private handleMessage.
	 */
	public static final int GUI_HANDLER_VIBRATE = 1;
	public static final int GUI_HANDLER_CONNECTION_REFUSED = 3;
	public static final int GUI_HANDLER_CONNECTION_ACCEPTED = 4;
	// Delay before a reconnection attempt
	private static final long RECONNECT_TIMEOUT_MS = 5000;

	/**
	 * The same id is passed to every startForeground call, so each new state replaces the one
	 * notification instead of adding another; onDestroy cancels it by this id.
	 */
	public static final int MOBISERVICE_NOTIFICATION_ID = 1515;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Returned from onBind so in-process clients can reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the service.
	 */
	public GUIHandler GUI_HANDLER = new GUIHandler(this);

	private ShakeDetector mShakeDetector;
	private SensorManager mSensorManager;

	/**
	 * Only works for clients in the same process, since it hands out the service object itself
	 * rather than an IPC interface.
	 */
	public class LocalBinder extends Binder {
		public MobiService getService() {
			return MobiService.this;
		}
	}

	/**
	 * All delayed jobs (reconnect, disconnection warning, ring and vibration stops, LWP broadcast,
	 * Bluetooth prompt) are posted here, so they run on the main thread whatever thread scheduled
	 * them.
	 */
	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	/**
	 * Static and shared by the whole process; doLaunchAlarm reads their protocol versions and
	 * connectionIsOpen their time offsets.
	 */
	public static MobicallServerSettings MASTER_SERVER_SETTINGS = new MobicallServerSettings();
	public static MobicallServerSettings SUPERVISOR_SERVER_SETTINGS = new MobicallServerSettings();

	/**
	 * Doubles as the started flag: non-null means onStartCommand already ran its setup, and
	 * onDestroy sets it back to null.
	 */
	private NReceiver m_broadcastReceiver = null;

	/**
	 * Remembers the previous headset report so the headset-off alarm fires only on a
	 * plugged-to-unplugged change.
	 */
	private int mHeadSetLastStatus = HEADSET_STATUS_UNKNOWN;

	private final BluetrakControl bluetrakControl = new BluetrakControl(this);
	private WifiManager mWifiManager;

	/**
	 * Set through setCameraAlarmKey and cleared by cameraWaitingTimeout.
	 */
	public String m_sCameraAlarm = null;
	private MSGRecord m_sCameraMsg = null;
	/**
	 * Name of a client ringtone that was not on disk when an alarm wanted it; ringToneReceived
	 * plays it only if the arriving file matches, and stopRingAndVibration clears it.
	 */
	private String m_waitingRingtoneDownload = null;

	/**
	 * Notification that keeps the service in the foreground.
	 */
	private Notification m_wakeLockNotification;
	public boolean m_isVibrating = false;

	/**
	 * One player serves alarms, repeats and the disconnection warning; each use calls reset first,
	 * and onDestroy releases it.
	 */
	private final MediaPlayer m_MediaPlayer = new MediaPlayer();

	/**
	 * Warns the user when the connection stays lost, unless a call is active
	 */
	private final Runnable mDisconnectionCallback = new Runnable() {
		@Override
		public void run() {
			// During an active call the warning is postponed by another 30 s instead of firing;
			// otherwise it fires only while auto-reconnect is on, so a deliberate disconnect stays
			// silent.
			if (Utils.isCallActive(MobiService.this)) {
				mMainThreadHandler.postDelayed(this, DISCONNECTION_WARNING_TIMEOUT);
			} else if (mAutoReconnect)
				disconnectionWarning();
		}
	};

	private SharedPreferences mSettings;
	
	/**
	 * One-shot flag: the next accepted login shows no toast, and GUI_HANDLER_CONNECTION_ACCEPTED
	 * resets it to false.
	 */
	public static boolean suppressConnectionToast = false;

	/**
	 * Held in a field so removeCallbacks in cancelScheduledReconnect gets the same Runnable
	 * instance that scheduleReconnecting posted; a fresh method reference each time would not
	 * match.
	 */
	private final Runnable reconnectJob = this::connectToServer;

	public MobiService() {
		super();
	}

	/**
	 * Gathers a snapshot of GPS, named beacon location, cell info, beacon histories and Wi-Fi scan
	 * results, plus transfer limits from preferences.
	 */
	public LocationData getLocationData() {
		LocationData newLocationData = new LocationData();
		newLocationData.setLatestGpsLocation(LocationService.getLatestLocation());
		newLocationData.setLocationName(BrinovoService.getLastKnownLocation());
		newLocationData.setCellInfos(getCellInfoList());

		ArrayList<BeaconMeasureHistoryModel> beaconMeasurementsHistories = getBeaconHistories();
		// Beacon histories are left unset when neither beacon service is running and
		// getBeaconHistories returns null.
		if (beaconMeasurementsHistories != null) {
			newLocationData.setBeaconMeasurementsHistories(beaconMeasurementsHistories);
		}

		newLocationData.setWifiList(getWifiList());

		// Defaults apply when the preferences were never written: cell info and SSIDs included, at
		// most 999 Wi-Fi entries.
		newLocationData.transferConfig.includeCellInfo = mSettings.getBoolean("locationData_includeCellInfo", true);
		newLocationData.transferConfig.includeWifiSSID = mSettings.getBoolean("locationData_includeWifiSSIDs", true);
		newLocationData.transferConfig.maxWifisToInclude = mSettings.getInt("locationData_maxWifisIncluded", 999);

		return newLocationData;
	}

	/**
	 * Sends the latest known location with beacon, Brinovo location and Wi-Fi data through the
	 * ConnectionManager, then empties the Brinovo histories so the next update only carries new
	 * measurements.
	 */
	public void sendLocationUpdate() {
		// Only triggers a refresh; the location sent below is whatever LocationService holds at
		// this moment.
		LocationService.triggerCurrentLocationRefresh();

		L.d("Send phone status update");
			final Location location = LocationService.getLatestLocation();

		ArrayList<BeaconMeasureHistoryModel> scanBeaconsHistories = getBeaconHistories();
		// Brinovo location histories are sent only while that service runs; otherwise null is
		// passed.
		ArrayList locationHistories = null;

		if (BrinovoService.isServiceStarted()) {
			locationHistories = BrinovoService.getAllBrinovoLocationHistories();
		}

		m_connectionManager.sendLocationUpdate(location, scanBeaconsHistories, locationHistories, getWifiList());

		// Both Brinovo lists are cleared even when Brinovo is not started.
		BrinovoService.getAllBrinovoBeaconHistories().clear();
		BrinovoService.getAllBrinovoLocationHistories().clear();
	}

	/**
	 * BrinovoService histories are preferred while that service runs. Otherwise the
	 * AndroidApiBeaconService histories are used, and the result is null when neither is
	 * available.
	 */
	static ArrayList<BeaconMeasureHistoryModel> getBeaconHistories() {
		ArrayList<BeaconMeasureHistoryModel> scanBeaconsHistories = null;

		if (BrinovoService.isServiceStarted()) {
			scanBeaconsHistories = BrinovoService.getAllBrinovoBeaconHistories();
		} else if (AndroidApiBeaconService.getInstance() != null) {
			scanBeaconsHistories = AndroidApiBeaconService.getInstance().getScanBeaconsHistories();
		}
		return scanBeaconsHistories;
	}

	/**
	 * Returns false, sending nothing, when there is no ConnectionManager or no server can take
	 * data, so the caller can keep the histories.
	 */
	public boolean sendBrinovoBeaconInfo(ArrayList<BeaconMeasureHistoryModel> scanBeaconsHistories) {
		final Location location = LocationService.getLatestLocation();

		if (m_connectionManager != null && m_connectionManager.canItSendDataOnAnyServer()) {
			m_connectionManager.sendLocationUpdate(location, scanBeaconsHistories, null, getWifiList());
			return true;
		} else {
			return false;
		}
	}

	public void sendBrinovoDump(String xml) {
		if (m_connectionManager != null) {
			m_connectionManager.sendBrinovoDumpXML(xml);
		}
	}

	/**
	 * Returns false when the service has not created its ConnectionManager yet; otherwise the
	 * manager's own result.
	 */
	public boolean sendFCMTokenToMobicall(String token) {
		if (m_connectionManager != null) {
			L.d("MCALL", "Send FCM Token to Mobicall: " + token);
			return m_connectionManager.sendFCMTokenToMobicall(token);
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless polling is marked started; the started flag lives statically in
	 * OpenTasksActivity and is shared with it.
	 */
	public void stopPollingOpenTasks()
	{
		if (OpenTasksActivity.isPollingStarted())
		{
			L.i("MCALL", "Stop Polling Open Tasks!");

			if (m_OpenTaskListHandler != null) {
				m_OpenTaskListHandler.removeCallbacks(m_OpenTaskListPolling);
			}

			OpenTasksActivity.setPollingStarted(false);
			m_application.getRecordsData().removeOldOpenTaskListItems();
		}
	}

	/**
	 * Starting twice has no effect because of the flag check; when the handler is missing (special
	 * features off) only the flag is set.
	 */
	public void startPollingOpenTasks()
	{
		if (!OpenTasksActivity.isPollingStarted())
		{
			L.i("MCALL", "Start Polling Open Tasks!");

			if (m_OpenTaskListHandler != null) {
				// Removing first keeps at most one pending polling run, since the runnable reposts
				// itself.
				m_OpenTaskListHandler.removeCallbacks(m_OpenTaskListPolling);
				m_OpenTaskListHandler.postDelayed(m_OpenTaskListPolling, m_OpenTaskPollInterval);
			}

			OpenTasksActivity.setPollingStarted(true);
		}
	}

	/**
	 * Stop vibration after timeout is reached
	 */
	private final Runnable mStopVibrationRunnable = new Runnable() {
		@Override
		public void run() {
			L.d("Stop vibration because of timeout defined in Alarm XML!");

			// The flag check avoids cancelling a vibration that stopRingAndVibration already
			// ended.
			if (m_isVibrating) {
				
				m_vibrator.cancel();
				m_isVibrating = false;
			}
		}
	};


	/**
	 * Stop ringing after timeout is reached
	 */
	private final Runnable mStopRingingRunnable = () -> {
		L.d("DEBUG", "Stop ringing because of timeout defined in Alarm XML!");
		stopPlayingSound();
	};

    /**
     * Android may call this many times over the service's life; all setup below runs once, guarded
     * by m_broadcastReceiver.
     */
    @Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		L.i("MobiService received start id " + startId + ": " + intent);

		// Later start commands return here, so receivers, listeners and the ConnectionManager are
		// never created twice.
		if (m_broadcastReceiver != null) {
			L.d("Service already started");
			return START_STICKY; // Service is already started
		}

		m_broadcastReceiver = NReceiverRegistration.registerNReceiver(this);

		m_application = (NApplication) this.getApplication();
		m_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		m_audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

		/** MediaButton **/
		m_NReceiverComponent = new ComponentName(getPackageName(), NReceiver.class.getName());
		// Routes hardware media-button events to the NReceiver component; onDestroy unregisters
		// the same component.
		m_audioManager.registerMediaButtonEventReceiver(m_NReceiverComponent);

		// Raises the priority of the calling thread, which for onStartCommand is the main thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

		// The service goes foreground with a disconnected notification before any connection work
		// starts.
		setWakeLockNotification(getString(R.string.app_name_mobicall), getString(R.string.service_not_wakelok_disconnected), R.drawable.disconnected);
		startForeground(MOBISERVICE_NOTIFICATION_ID, m_wakeLockNotification);

		// Must be set before startShakeDetector and bluetrakControl.connect below, which read
		// mSettings.
		mSettings = NApplication.getApplicationSharedPreferences();

		m_connectionManager = new ConnectionManager(this);

		// Created before connecting so the watch thread exists when connection callbacks arrive.
		m_watchThread = new MobiWatchThread(m_application);
		
		ManDown.getInstance().initialize(this);

		NApplication.getApplicationSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// The thread object is always created so onSharedPreferenceChanged can test it, but it is
		// only started, and given a Handler, when the special HBA features are enabled.
		mOpenTaskListThread = new HandlerThread("GetOpenTaskListThread");
		if(Utils.areSpecialHBAFeaturesEnabled()) {
			mOpenTaskListThread.start();

			// The Handler needs a started thread's looper; m_OpenTaskListHandler stays null when
			// features are off, and every polling method checks for that.
			if (m_OpenTaskListHandler == null && mOpenTaskListThread != null) {
				m_OpenTaskListHandler = new Handler(mOpenTaskListThread.getLooper());
			}
		} else {
			mOpenTaskListThread.interrupt();
		}

		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnectionSuspended(int cause) {

				L.d("MOBIWEAR", "Connection to the watch suspended");

				// Stops watch data events while the link is suspended; onConnected adds the
				// listener again.
				Wearable.DataApi.removeListener(mGoogleApiClient, MobiService.this);
			}

            @Override
            public void onConnected(final Bundle connectionHint) {
				L.d("MOBIWEAR", "Connected to the watch " + connectionHint);

				// Watch requests reach onDataChanged only after this registration.
				Wearable.DataApi.addListener(mGoogleApiClient, MobiService.this);

                // A freshly connected watch gets the stored records at once when there are any.
                if (m_application != null && m_application.getRecordsData() != null && m_application.getRecordsData().hasRecords())
				{
					sendRecordsToWatch();
				}
			}
		}).addOnConnectionFailedListener((ConnectionResult connectionResult) ->
		{
			// Connection failures are ignored
		}).
				// Request access only to the Wearable API
		addApi(Wearable.API).build();

		// The service connects only after the welcome flow is complete. Before that it runs
		// without a server connection. It connects once the watch client exists, which setConnected uses.
		if (WelcomeController.isWelcomeFlowComplete(m_application)) {
			connect();
		}

		// Shake detection is started only when enabled; toggling cbEnableShake later is handled in
		// onSharedPreferenceChanged.
		if (mSettings.getBoolean("cbEnableShake", false)) {
			startShakeDetector();
		} else {
			L.d("Shake detection is not enabled");
		}

		bluetrakControl.connect(mSettings);

        LocationService.triggerCurrentLocationRefresh();

		// When the special HBA features are off and unread active alarms survive a restart, a
		// broadcast asks for ringing and vibration to resume.
		if(!Utils.areSpecialHBAFeaturesEnabled()){
			boolean unreadAlarmsExist = !(m_application.getAllActiveUnreadAlarms().isEmpty());
			if (unreadAlarmsExist) {
				L.d("Autostart vibration and ringing if there is any alarm active onStartCommand of MobiService (On App Launch)!");
				Utils.broadCastAction(INTENT_ACTION_START_VIBRATION_AND_RING_IF_ACTIVE_ALARMS_EXIST);
			}
		}

		// Presence changes call onPresenceStatusChanged so the notification text follows the
		// status; removed again in onDestroy.
		NApplication.CONTEXT.getPresenceOwner().addListener(this);

	    return START_STICKY;
	}

	/**
	 * Registers a ShakeDetector on the accelerometer at UI rate and reads the required shake count
	 * from edShakeCount.
	 */
	private void startShakeDetector()
	{
		// ShakeDetector initialization
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mShakeDetector = new ShakeDetector();
		
		// Fires only when the reported count equals mCountShake exactly: with the default 3 the
		// third shake vibrates for 1 s and sends TAE 132, other counts do nothing.
		mShakeDetector.setOnShakeListener(count -> {
			if(count == mCountShake)
			{
				m_vibrator.vibrate(1000);
				L.d("Send Shake TAE!");
				TaeAlarmBroadcast.send(132, getApplicationContext());
			}
		});
		
		mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_UI);

		// A non-numeric edShakeCount makes Integer.parseInt throw NumberFormatException; the
		// default string is "3".
		mCountShake = Integer.parseInt(Utils.getPrefString(mSettings, "edShakeCount", "3"));
		L.d("Shake detector configured with " + mCountShake + " shake(s)");
	}

	
	/**
	 * Public entry point: turns auto-reconnect on, so every later loss of connection schedules a
	 * retry until disconnectFromServer turns it off.
	 */
	public void connect()
	{
        mAutoReconnect = true;
		L.d("MobiService -> connect set autoreconnect to true");
		
		connectToServer();
	}
	
	/**
	 * Also the reconnectJob body, so it must tolerate running when nothing is needed.
	 */
	private void connectToServer()
	{
		if (m_connectionManager == null)
		{
			L.w("'connectToServer' command ignored: No connectionManager available.");
			return;
		}

		// Despite its name, this is true only when both master and supervisor are connecting or
		// connected; if either is idle, a connect is started.
		boolean atLeastOneServerIsConnectingOrConnected = m_connectionManager.isMasterConnectingOrConnected() && m_connectionManager.isSupervisorConnectingOrConnected();

		if (atLeastOneServerIsConnectingOrConnected)
		{
			return;
		}

		// The push token is refreshed and sent before each connection attempt.
		FcmMessagingService.refreshAndSendToken();

		m_connectionManager.connect();
	}

	/**
	 * Disconnects the chosen servers and cancels any pending reconnect; with autoReconnect true, a
	 * later setDisconnected or setConnected can still schedule a new one.
	 */
	public void disconnectFromServer(boolean autoReconnect, boolean disconnectMaster, boolean disconnectSupervisor)
	{
		disconnectFromServerNow(autoReconnect, disconnectMaster, disconnectSupervisor);

		L.d("Disconnected from server, reconnect: " + mAutoReconnect);

		// Cancelling after the disconnect drops a retry that was posted before this call.
		cancelScheduledReconnect();
	}

	public void disconnectFromServerNow(boolean autoReconnect, boolean disconnectMaster, boolean disconnectSupervisor)
	{
		// When neither server is connected or connecting, nothing happens and mAutoReconnect keeps
		// its previous value.
		if(m_connectionManager != null && (m_connectionManager.isMasterConnected() || m_connectionManager.isMasterConnecting() || m_connectionManager.isSupervisorConnected() || m_connectionManager.isSupervisorConnecting())) {
            m_connectionManager.disconnect(disconnectMaster, disconnectSupervisor);
            mAutoReconnect = autoReconnect;
            L.d( "MobiService -> Disconnect");
        } else {
            L.d( "ConnectionManager is not connected");
        }
    }

	public boolean getAutoReconnect()
	{
	    return mAutoReconnect;
	}

	/**
	 * True when at least one side can send data; a connecting-only state does not count.
	 */
	public boolean isConnectedToAnyServer()
	{
		return m_connectionManager != null && (m_connectionManager.canItSendDataOnMaster() || m_connectionManager.canItSendDataOnSupervisor());
	}

	public boolean isTryToConnectToAnyServer()
	{
		return m_connectionManager != null && (m_connectionManager.isMasterConnecting() || m_connectionManager.isSupervisorConnecting());
	}

	/**
	 * Starts the outgoing thread only when a server can take data; otherwise it shows a toast and
	 * returns, leaving any queued records to the ConnectionManager.
	 */
	public void startOutgoingProcess()
	{
		if (m_connectionManager == null)
		{
			return;
		}
		
		if (!m_connectionManager.canItSendDataOnMaster() && !m_connectionManager.canItSendDataOnSupervisor())
		{
			Toast.makeText(this, getString(R.string.service_not_connected), Toast.LENGTH_LONG).show();
			
			L.w("Not connected to server, outgoing failed");
		}
		else
		{
			m_connectionManager.startOutgoingThread();
		}
	}

	/**
	 * Refreshes the connected notification: connects the watch client, cancels the pending
	 * disconnection warning, builds the text from supervisor-only mode and LWP or presence, then
	 * schedules a reconnect for any server still idle.
	 */
	public void setConnected()
	{
		// Watch sync is tied to server connection: the watch client connects here and disconnects
		// in setDisconnected.
		if (!mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.connect();
		}

		// Clears a warning posted by setDisconnected, since the link is back.
		mMainThreadHandler.removeCallbacks(mDisconnectionCallback);

		String notificationText = getString(R.string.service_not_wakelok_connected);

		// Marks supervisor-only operation, for example "connected (supervisor): available".
		if (!m_connectionManager.isMasterConnected() && m_connectionManager.isSupervisorConnected())
		{
			notificationText += " (" + getString(R.string.supervisor_noty) + ")";
		}

		notificationText += ": ";

		int notificationIcon;

		// While the lone-worker protocol runs, the text and icon show LWP instead of the presence
		// status.
		if (mLWPActive)
		{
			notificationText += getString(R.string.lwp_active);
			notificationIcon = R.drawable.mandown_green;
		}
		else
		{
			PresenceOwner presenceOwner = m_application.getPresenceOwner();
			int manualStatus = presenceOwner.getCurrentStatus();

			// A negative current status means no manual status, and the legacy status text is used
			// instead.
			if(manualStatus > -1)
			{
				if (presenceOwner.isNewStatusSystemActive())
				{
					ArrayList<PresenceStatusTypeModel> presenceTypesList = presenceOwner.getPresenceStatusTypes();
					// Looks up the status number among the configured presence types; if the last
					// entry also misses, the legacy text is appended. With an empty type list the
					// loop never runs and no status text is added.
					for (int i = 0; i < presenceTypesList.size(); ++i)
					{
						if(manualStatus == presenceTypesList.get(i).getNumber())
						{
							notificationText += presenceTypesList.get(i).getIdentifier();
							break;
						}
						else if(i == presenceTypesList.size() - 1)
						{
							notificationText = setOldPresenceStatus(notificationText);
						}
					}
				}
				else
				{
					notificationText = setOldPresenceStatus(notificationText);
				}
			}
			else
			{
				notificationText = setOldPresenceStatus(notificationText);
			}

			// Only the non-LWP path broadcasts the icon update.
			Utils.broadCastAction(ACTION_UPDATE_CONNECTION_STATUS_ICONE);
			notificationIcon = R.drawable.connected;
		}

		setWakeLockNotification(getString(R.string.app_name_mobicall), notificationText, notificationIcon);

		startForeground(MOBISERVICE_NOTIFICATION_ID, m_wakeLockNotification);

		// Called even when connected, so a server that is still idle in dual-server mode gets a
		// retry in 5 s.
		scheduleReconnecting();
	}

	/**
	 * Appends the localized label for the three known legacy statuses; any other status leaves the
	 * text unchanged.
	 */
	private String setOldPresenceStatus(String notificationText)
	{
		PresenceOwner presenceOwner = NApplication.CONTEXT.getPresenceOwner();
		switch (presenceOwner.getCurrentLegacyStatus())
		{
			case NVAvailable:
				return notificationText + getString(R.string.status_available);
			case NVAway:
				return notificationText + getString(R.string.status_away);
			case NVNotAvailable:
				return notificationText + getString(R.string.status_notAvailable);
		}

		return notificationText;
	}

	/**
	 * Broadcasts the connection result and, after a successful login, may open the time-difference
	 * warning.
	 */
	public void connectionIsOpen(boolean successful)
	{
		final Intent intent = new Intent(INTENT_ACTION_CONNECTION_UPDATE);
		// Setting the package limits delivery of the broadcast to this app's receivers.
		intent.setPackage(NApplication.CONTEXT.getPackageName());
		intent.putExtra(INTENT_ACTION_CONNECTION_UPDATE_EXTRA_BOOL, successful);
	    MobiService.this.sendBroadcast(intent);

		boolean isTimeDifferencePopupOptionEnabled = NApplication.getApplicationSharedPreferences().getBoolean("cbTimeDifferencePopup", true);

		// Shown only on success, when cbTimeDifferencePopup is on (default true), and when either
		// server's time offset is over its limit.
		if (successful && isTimeDifferencePopupOptionEnabled && (MASTER_SERVER_SETTINGS.exceededTimeOffset() || SUPERVISOR_SERVER_SETTINGS.exceededTimeOffset()))
		{
			L.d("MCALL", "Time offset in Master is: " + MASTER_SERVER_SETTINGS.getTimeOffset() + " in Supervisor is: " + SUPERVISOR_SERVER_SETTINGS.getTimeOffset() + " show the warning popup");
			Intent i = new Intent( this, TimeDifferencePopUp.class );
			i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			startActivity(i);
		}
	}


	/**
	 * Synchronized so concurrent disconnect reports cannot interleave the callback removal and
	 * repost below.
	 */
	public synchronized void setDisconnected() 
	{
		if (mGoogleApiClient != null) {
			// Disconnecting the watch client stops the watch from being fed while the server link
			// is down.
			mGoogleApiClient.disconnect();
		}
		L.d("Set disconnected");

		// The warning is armed only when neither server is connected; removing first leaves a
		// single pending warning, so repeated calls restart the 30 s wait.
		if (!m_connectionManager.isMasterConnected() && !m_connectionManager.isSupervisorConnected())
		{
			mMainThreadHandler.removeCallbacks(mDisconnectionCallback);
			// Callback is posted when disconnected delay is over
			mMainThreadHandler.postDelayed(mDisconnectionCallback, DISCONNECTION_WARNING_TIMEOUT);
		}

		setWakeLockNotification(getString(R.string.app_name_mobicall), getString(R.string.service_not_wakelok_disconnected), mLWPActive ? R.drawable.mandown_red : R.drawable.disconnected);

		// Tells receivers the connection is down before the notification is pushed.
		connectionIsOpen(false);
		startForeground(MOBISERVICE_NOTIFICATION_ID, m_wakeLockNotification);

        scheduleReconnecting();
	}

    /**
     * Posts reconnectJob after 5 s when at least one server is neither connecting nor connected
     * and auto-reconnect is on; it returns early when both are busy.
     */
    private void scheduleReconnecting()
    {
		boolean masterIsConnected = m_connectionManager.isMasterConnectingOrConnected();
		boolean supervisorIsConnected = m_connectionManager.isSupervisorConnectingOrConnected();

		// Both servers are busy, so there is nothing to retry.
		if (masterIsConnected && supervisorIsConnected)
		{
			return;
		}

        if (mAutoReconnect)
		{
			// Connection was lost schedule a reconnection
			mMainThreadHandler.postDelayed(reconnectJob, RECONNECT_TIMEOUT_MS);
		}
    }

    /**
     * Removes only the pending reconnectJob; other main-thread jobs stay queued.
     */
    private void cancelScheduledReconnect()
	{
		mMainThreadHandler.removeCallbacks(reconnectJob);
	}
	
	/**
	 * Plays a packaged sound once and vibrates 1 s after 30 s without connection, unless the
	 * device is charging with charging detection enabled; the disconnected broadcast is sent in
	 * both cases.
	 */
	private void disconnectionWarning()
	{
		L.d("Disconnected for 30 seconds warning user vibrate and sound!");

		if(PhoneStatusService.getBatteryInformation().charging && Utils.isChargingDetectionEnabled()){
			L.d("Device is charging. Do not ring or vibrate on disconnection warning.");
		} else {
			try {
				// Resets the shared player, which also ends any alarm sound it was playing.
				m_MediaPlayer.reset();
				m_MediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/2131689485"));
                m_MediaPlayer.setOnSeekCompleteListener(MediaPlayer::stop);
				m_MediaPlayer.prepareAsync();
				m_MediaPlayer.setOnPreparedListener(player -> player.start());
				m_MediaPlayer.setOnErrorListener((player, what, extra) ->
				{
					player.reset();
					return false;
				});
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				L.e(e);
			}
			m_vibrator.vibrate(1000);
		}

        // Sent even when sound and vibration were skipped for charging.
        Utils.broadCastAction("INTENT_ACTION_DISCONNECTED");
	}

	/**
	 * Shows the connecting state; while LWP is active the yellow man-down icon is used.
	 */
	public void setTryToConnect()
	{
		setWakeLockNotification(getString(R.string.app_name_mobicall), getString(R.string.service_not_wakelok_connecting), mLWPActive ? R.drawable.mandown_yellow : R.drawable.connecting);
		startForeground(MOBISERVICE_NOTIFICATION_ID, m_wakeLockNotification);
	}

	public void cameraWaitingTimeout() {
		// The wait is over: a later answer to the camera launch is an ordinary record.
		m_sCameraAlarm = null;
	}

	public ConnectionManager getConnectionManager()
	{
		return m_connectionManager;
	}
	
	/**
	 * Stores the alarm key that a camera launch is waiting on; cameraWaitingTimeout clears it.
	 */
	public void setCameraAlarmKey(String skey)
	{
		m_sCameraAlarm = skey;
	}

	public MSGRecord getCameraMSG()
	{
		return m_sCameraMsg;
	}

	public void setCameraMSG(MSGRecord msg)
	{
		m_sCameraMsg = msg;
	}

	/**
	 * Called when the wait for alarms ends; hands control to ConnectionManager.alarmsReceived.
	 */
	public void alarmWaitingTimeout() 
	{
		m_connectionManager.alarmsReceived();
	}

	/**
	 * The three handleIncoming methods hand server data to the records owner without local
	 * processing.
	 */
	public void handleIncomingAlarm(MSGRecord record)
	{
		m_application.getRecordsOwner().handleIncomingRecord(record);
	}

	public void handleIncomingPositionUpdate(MSGPositionUpdate update)
	{
		m_application.getRecordsOwner().handleIncomingPositionUpdate(update);
	}

	public void handleIncomingRecordUpdate(RecordUpdate update)
	{
		m_application.getRecordsOwner().handleIncomingRecordUpdate(update);
	}

	/**
	 * Serializes one record into an Asset and puts it at /nvmsgrecord; a record that cannot be
	 * serialized is logged and not sent.
	 */
	public void sendMessageRecordToWatch(MSGRecord record) {

        Asset asset = AssetHelper.createAssetFromObject(record);

        if (asset == null) {
            L.e("Could not serialize the message record");
            return;
        }

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/nvmsgrecord");
        putDataMapReq.getDataMap().putAsset("nv_data", asset);
        // The timestamp makes each put differ, so sending the same record twice still changes the
        // data item.
        putDataMapReq.getDataMap().putLong("request_timestamp", System.currentTimeMillis());
        PutDataRequest request = putDataMapReq.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request);
        pendingResult.setResultCallback(dataItemResult -> {

            if (dataItemResult.getStatus().isSuccess())
            {
                L.d("MCALL", "Sent incoming alarm to watch: " + dataItemResult.getDataItem().getUri());
            }
            else
            {
                // Log an error
	            L.e("MCALL", "Failed to send incoming alarm to watch: (" + dataItemResult.getStatus().getStatusCode() + ")" + dataItemResult.getStatus().getStatusMessage());
            }
        });
    }
	
	/**
	 * Arms the ring stop after the alarm's duration in seconds; durations of zero or less, or
	 * unset, leave the sound running.
	 */
	public void activateRingtoneCountDown(MSGRecord _message){
		if(_message.isRingtoneDurationSet())
		{
			if (_message.getRingtoneDuration() > 0)
			{
				L.d("DEBUG", "Start ringing countdown. Ring for the next: " + _message.getRingtoneDuration() + " Seconds!");
				mMainThreadHandler.removeCallbacks(mStopRingingRunnable);
				// Removing first keeps only the latest countdown; multiplying by 1000L works in
				// long, so 30 s becomes 30000 ms.
				mMainThreadHandler.postDelayed(mStopRingingRunnable, _message.getRingtoneDuration() * 1000L);
			}
		}
	}
	
	/**
	 * Same scheme as the ring countdown, for the vibration timer.
	 */
	private void activateVibrationCountDown(MSGRecord _message){
		if(_message.isVibrationDurationSet())
		{
			if (_message.getVibrationDuration() > 0)
			{
				L.d("DEBUG", "Start vibration countdown. Vibrate for the next: " + _message.getVibrationDuration() + " Seconds!");
				mMainThreadHandler.removeCallbacks(mStopVibrationRunnable);
				mMainThreadHandler.postDelayed(mStopVibrationRunnable, _message.getVibrationDuration() * 1000L);
			}
		}
	}
	
	/**
	 * Cancels both timers so they cannot stop a later alarm's ringing or vibration early.
	 */
	private void deactivateVibrationAndRingingCountdowns(){
		mMainThreadHandler.removeCallbacks(mStopVibrationRunnable);
		mMainThreadHandler.removeCallbacks(mStopRingingRunnable);
	}
	
	/**
	 * Stops any current sound, starts vibration if requested, then picks a sound: a client
	 * ringtone (resource, then file, then wait for download), else the alarm-key .wav, else a
	 * built-in tone by ring pattern.
	 */
	public void startRingAndVibration(MSGRecord _message)
	{
		// Resets the player state from a previous alarm before a new sound is chosen.
		stopPlayingSound();
		
		boolean vibrate = _message.getVibrationActive() == 1;
		
		L.d("Start ring and vibration with ringtype: " + _message.getRingToneType() + " vibrate " + vibrate + ", ringer mode: " + m_audioManager.getRingerMode());
		
		// Ring type 9 forces vibration even when the message's vibration flag is off.
		if ((_message.getRingToneType() == 9) || vibrate)
		{
			m_isVibrating = true;
			// Pattern {0, 500, 10} with repeat index 0: no delay, 500 ms on, 10 ms off, repeated
			// from the start until cancelled.
			m_vibrator.vibrate(new long[]{0, 500, 10}, 0);
			
			activateVibrationCountDown(_message);
		}

		// The paired device rings and vibrates for every alarm, before the sound checks below may
		// return.
		bluetrakControl.ringAndVibrate();
		
		// A set ringtone duration below 1 s means silent alarm; vibration already started stays
		// on.
		if(_message.isRingtoneDurationSet() && _message.getRingtoneDuration() < 1){
			L.v("RingtoneDuration is: " + _message.getRingtoneDuration() + " for alarm: " + _message.getAlarmKey() + " DO NOT PLAY SOUND!");
			return;
		}

		if (_message.getRingToneType() == 9) {
			return; // Vibrate only -> no sound required
		}

		// Volumes 1 to 10 scale the ring stream, 0 makes the alarm silent, and any other value
		// keeps the phone's current volume.
		if(_message.isVolumeSettingEnabled())
		{
			int alarmVolume = _message.getVolume();

			if(alarmVolume > 0 && alarmVolume <= 10)
			{
				int maxVolume = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

				// The previous ring volume is stored in DeviceUtils before it is changed.
				DeviceUtils.previousRingerVolume = m_audioManager.getStreamVolume(AudioManager.STREAM_RING);

				// Example: volume 7 and a stream maximum of 15 give 15 * 0.7 = 10.5, truncated to
				// 10.
				double normalizedMaxVolume = (double) alarmVolume / 10.0;

				int wantedSystemVolume = (int) ((double) maxVolume * normalizedMaxVolume);
				m_audioManager.setStreamVolume(AudioManager.STREAM_RING, wantedSystemVolume, AudioManager.FLAG_PLAY_SOUND);

				L.d("Current Volume: " + DeviceUtils.previousRingerVolume + " Max Volume: " + maxVolume + " Set Volume to: " + wantedSystemVolume + " using coefficient: " + normalizedMaxVolume + " (range 0.0 - 1.0) from alarm volume: " + _message.getVolume());
			}
			else if(alarmVolume == 0)
			{
				L.i("Mobicall won't play sound because volume for this alarm was set to: " + alarmVolume); return;
			}
			else
			{
				L.i("Play the current Phone's volume because this Alarm's volume was: " + alarmVolume);
			}
		}

		// The phone is unmuted only when it is in silent or vibrate mode and the alarm allows
		// overriding mute; stopRingAndVibration calls undoUnmutePhone.
		if(m_audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && _message.isOverrideMute())
		{
			DeviceUtils.unmutePhone(this);
		}

		// A client ringtone takes precedence; when one is named, the alarm-key file and
		// ring-pattern tones below are never tried.
		String ringtone = _message.getClientRingtone();
		if(ringtone != null)
		{
			// Ringtones bundled as raw resources are played first.
			Uri ringtoneUri = FileUtils.getRingtoneFromResources(this, ringtone);
			if (ringtoneUri != null) {
				L.d("Play ringtone file " + ringtone.toLowerCase() + " from RAW Resources!");
				playSound(ringtoneUri);
				activateRingtoneCountDown(_message);
			} else {
				File ringtoneFile = FileUtils.findRingtoneFile(ringtone);

				// A missing file is not an error: the name is remembered and ringToneReceived
				// plays it, with its countdown, once the download arrives.
				if (ringtoneFile == null || !ringtoneFile.exists()) {
					m_waitingRingtoneDownload = ringtone;
				} else {
					L.d("Play ringtone file " + ringtoneFile);

					playSound(Uri.fromFile(ringtoneFile));
					activateRingtoneCountDown(_message);
				}
			}
			return;
		}
		
		// The alarm-specific sound lives at STORAGE_PATH plus alarm key plus ".wav".
		String soundFileName =  ConnectionManager.STORAGE_PATH + _message.getAlarmKey() + ".wav";
		
		L.d("Try with file " + soundFileName);

		File soundFile = new File(soundFileName);
		if(soundFile.exists()) {
			L.d("Play file " + soundFile);
			playSound(Uri.fromFile(soundFile));
		} else{
			// Ring patterns 2 to 5 each select a packaged tone; every other value uses the default
			// tone.
			switch(_message.getRings()){
				case 2: 
					playSound(Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/2131689514"));
					break;
				case 3: 
					playSound(Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/2131689513"));
					break;
				case 4: 
					playSound(Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/2131689487"));
					break;
				case 5: 
					playSound(Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/2131689486"));
					break;
				default: 
					playSound(Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/2131689511"));
			}
		}
		
		// Runs for both the alarm-key file and the built-in tone.
		activateRingtoneCountDown(_message);
	}

	/**
	 * Cancels both timers, the pending download wait, vibration, sound and the paired device's
	 * alert, then restores the mute state.
	 */
	public void stopRingAndVibration()
	{
		deactivateVibrationAndRingingCountdowns();

		// Cleared so a ringtone download finishing later does not start sound for an alarm already
		// handled.
		m_waitingRingtoneDownload = null;
		L.d("DEBUG", "Stop ring and vibration");
		if (m_isVibrating) 
		{
			m_vibrator.cancel();
			m_isVibrating = false;
		}
		
		stopPlayingSound();

		bluetrakControl.stopRingAndVibration();

		DeviceUtils.undoUnmutePhone(this);
	}
	
	/**
	 * Plays a sound _iNR times: the completion listener decrements the count and restarts playback
	 * until it reaches zero, then stops everything. Example: 3 plays, and after the third
	 * completion stopRingAndVibration runs.
	 */
	public void playSoundRepeating(Uri uri, int _iNR)
	{
		// Set before playSound, because a count of zero there switches to endless looping.
		m_repeatTLoops = _iNR;
		
		m_MediaPlayer.setOnCompletionListener(player -> {
			m_repeatTLoops --;
			L.d("PLAY_WAV", "Finished playing, remaining loops " + m_repeatTLoops);

			if (m_repeatTLoops > 0)
			{
				m_MediaPlayer.start();
			}
			else
			{
				stopRingAndVibration();
			}
		});
		
		playSound(uri);
	}

	/**
	 * Resets the shared player, loads the uri, and prepares asynchronously; playback starts in the
	 * prepared listener and errors reset the player.
	 */
	private void playSound(Uri _uri) 
	{
		// A failing data source is only logged; the prepare below may then fail as well and be
		// logged too.
		try {
			m_MediaPlayer.reset();
			m_MediaPlayer.setDataSource(NApplication.CONTEXT, _uri);
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			L.e(e);
		}

		// The ring stream is chosen only when its volume is above zero; at zero the player keeps
		// its default stream.
		if(m_audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0){
			m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		}
		
		// With no repeat count the sound loops until stopped by stopRingAndVibration or the
		// ringing countdown.
		if(m_repeatTLoops == 0){
			m_MediaPlayer.setLooping(true);
		}
		
		try
		{
			m_MediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
	        L.e(e);
	    }

		// Listeners are set on the shared player each time, replacing earlier ones.
		m_MediaPlayer.setOnPreparedListener(player -> player.start());

		// Returning false after reset lets the player report completion as well, per MediaPlayer's
		// error contract.
		m_MediaPlayer.setOnErrorListener((player, what, extra) ->
		{
			player.reset();
			return false;
		});
	}
	
	/**
	 * Only stops playback in progress; the player is left for the next reset.
	 */
	private void stopPlayingSound() 
	{		
		if (m_MediaPlayer.isPlaying())
		{
			m_MediaPlayer.stop();
		}
	}
	
	/**
	 * Stays 0 until playSoundRepeating sets it, which keeps ordinary alarms looping.
	 */
	private int m_repeatTLoops = 0;
	private final RequestHandler m_requestHandler = new RequestHandler(this);
	private NApplication m_application;
	private Vibrator m_vibrator;
	private AudioManager m_audioManager = null;
	private ConnectionManager m_connectionManager;
	private ComponentName m_NReceiverComponent = null;
	private MobiWatchThread m_watchThread;
	/**
	 * False until connect or disconnectFromServer sets it; it decides whether losses schedule
	 * reconnects and whether the disconnection warning fires.
	 */
	private boolean mAutoReconnect;

	/**
	 * Launches the launchable at launchIndex, optionally waiting for a fresh location; an unknown
	 * index shows a toast, re-requests the launch list and tells the watch the launch failed.
	 */
	public void launchAlarmDirect(int launchIndex)
	{
		MSGLaunchables.Launch alarm = m_application.getLaunchablesOwner().getAlarmAtIndex(launchIndex);

		L.d( "Launch alarm direct: " + launchIndex + " -> " + alarm + ". last request " + m_application.getLaunchablesOwner().getLaunchables() );
		
		if (alarm == null) {
			Toast.makeText(this, R.string.alarm_not_possible_launch, Toast.LENGTH_LONG).show();
			requestLaunch(m_requestHandler, 100);
			
			sendLaunchConfirmationToWatch(0);
			return;
		}

		SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
		// Preference defaults fill any value that was never configured.
		String ebClientID = prefs.getString("ebClientID", "000");
		String host = prefs.getString("ebAlertServerHost", "0.0.0.0");
		String port = prefs.getString("ebAlertServerPort","5521");
		String alarmNumber = alarm.NUMBER;

		L.d( "Send alarm " + alarmNumber + " with clientID (" + ebClientID + ") to " + host + ":"+ port);

		boolean sendLocation = prefs.getBoolean("cbSendPosition", false);

		MSGSendAlarm msgSendAlarm = new MSGSendAlarm();
		msgSendAlarm.setDeviceId(ebClientID);
		msgSendAlarm.setAlarmKey(alarmNumber);
		msgSendAlarm.setNotificationID(ebClientID);
		msgSendAlarm.setDeviceName(ebClientID);
		msgSendAlarm.setHost(host);
		msgSendAlarm.setPort(port);
		msgSendAlarm.sendLocation(sendLocation);
		msgSendAlarm.setDemoMode(false);


		if(!sendLocation)
		{
			doLaunchAlarm(msgSendAlarm);
		}
		else
		{
			Location location = LocationService.getLatestLocation();

			// A location under 4000 ms old is used as is; for example 2500 ms launches at once,
			// while 6000 ms first fetches a new position.
			if(location != null && LocationUtil.getLocationAgeMs(location) < 4000)
			{
				doLaunchAlarm(msgSendAlarm);
			}
			else
			{
				LocationService locationService = LocationService.getInstance();
				if(locationService != null && LocationService.canLocate())
				{
					Toast.makeText(this, R.string.determine_location_before_launch, Toast.LENGTH_LONG).show();

					// The alarm is sent from the fetch callback once a location is available.
					locationService.fetchLocation(location1 -> doLaunchAlarm(msgSendAlarm));
				}
				else
				{
					// When no location can be obtained, the alarm still goes out, with a toast
					// saying so.
					Toast.makeText(this, R.string.alarm_launched_no_position, Toast.LENGTH_LONG).show();
					doLaunchAlarm(msgSendAlarm);
				}
			}
		}
	}

	/**
	 * Servers on protocol 3.0 or later, on either side, get the XML message through the
	 * connection; otherwise the alarm goes over HTTP.
	 */
	private void doLaunchAlarm(MSGSendAlarm msgSendAlarm)
	{
		if (MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0 || SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0)
			m_connectionManager.sendAlarmXML(msgSendAlarm, m_requestHandler);
		else
			HttpCalls.sendAlarm(msgSendAlarm, m_requestHandler);
	}

	/**
	 * Sends the task at launchIndex with the watch's subject and text; an index outside the task
	 * list, or missing launchables, refreshes the list and sends a failed confirmation to the
	 * watch.
	 */
	private void sendTaskDirect(int launchIndex, String subject, String msg)
	{
		L.d( "Launch task direct:" + launchIndex);
		
		MSGLaunchables launchables = m_application.getLaunchables();
		
		if(launchIndex < 0 || launchables == null || launchables.getTaskList().size() <= launchIndex) {
			L.d(launchables + " Failed to launch task direct");
			
			requestLaunch(m_requestHandler, 100);
			sendLaunchConfirmationToWatch(0);
			return;
		}
		
		MSGLaunchables.Launch task = launchables.getTaskList().get(launchIndex);
		
		getConnectionManager().sendTaskXML(subject, msg, task.NUMBER, null, null, "jpg", null, m_requestHandler, "task", false);
	}

	/**
	 * Type 100 is what this service passes for alarm launch lists everywhere.
	 */
	public void requestLaunch(Handler replyHandler, int type) 
	{
		m_connectionManager.requestLaunch(replyHandler, type);
	}

	public void requestAlarms() 
	{
		requestLaunch(m_requestHandler, 100);
	}

	/**
	 * Rebuilds the foreground notification object only; the callers push it with startForeground.
	 */
	public void setWakeLockNotification(String title, String message, int notificationIcon)
	{
		// Tapping the notification opens RecordsActivity; FLAG_IMMUTABLE is required for
		// PendingIntents on recent Android versions.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, RecordsActivity.class), PendingIntent.FLAG_IMMUTABLE);

		String notificationChannelId = NApplication.CONTEXT.getSystemNotificationManager().getMobicallServiceNotificationChannelId();
		m_wakeLockNotification = NotificationUtils.notificationLatestEventInfo(notificationIcon, title, message, System.currentTimeMillis(), contentIntent, this, notificationChannelId);
	}

	/**
	 * Tears down in reverse of setup: disconnect without auto-reconnect, receivers and listeners,
	 * threads, player, sensors, then the notification and foreground state.
	 */
	@Override
	public void onDestroy()
	{
		L.v("MobiService onDestroy!");

		// Passing false first means no reconnect or disconnection warning is scheduled during
		// shutdown.
		disconnectFromServer(false, true, true);

		if (m_audioManager != null)
		{
			m_audioManager.unregisterMediaButtonEventReceiver(m_NReceiverComponent);
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which is logged and ignored.
		try
		{
			if (m_broadcastReceiver != null)
			{
				unregisterReceiver(m_broadcastReceiver);
			}
		}
		catch (IllegalArgumentException e)
		{
			L.d("MCALL", "Info: Broadcast receiver was not registered in MobiService in onDestroy");
			L.e(e);
		}
		
		m_broadcastReceiver = null;
		
		NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		NApplication.CONTEXT.getPresenceOwner().removeListener(this);

		if (m_watchThread != null)
		{
			m_watchThread.stopThisThread();
		}
		
		m_watchThread = null;

		if (mOpenTaskListThread != null)
		{
			mOpenTaskListThread.quit();
		}
		
		//Stop sensor monitoring - should already be stopped, but to make sure...
		ManDown.getInstance().deactivateSensorMonitoring();
		
		// After release the final player cannot be used again, so the service must not play sound
		// after onDestroy.
		m_MediaPlayer.release();
		
		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(mShakeDetector);
		}

		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notification != null){
			notification.cancel(MOBISERVICE_NOTIFICATION_ID);
		}

		// Removes foreground status and its notification in addition to the cancel above.
		stopForeground(true);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	/**
	 * Holds the service weakly so queued messages do not keep a destroyed service alive; messages
	 * arriving after collection are dropped.
	 */
	public static class GUIHandler extends Handler
	{
	    private final WeakReference<MobiService> mMobiService; 

		GUIHandler(MobiService mobiService)
		{
	        mMobiService = new WeakReference<MobiService>(mobiService);
	    }
	    
	    @Override
		public void handleMessage(Message msg)
		{
	    	MobiService mobiService = mMobiService.get();
	        if (mobiService != null) {
	        	mobiService.handleMessage(msg);
	        }
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs on GUI_HANDLER's thread and handles vibration pulses and login accept or refuse results
	 * carried in msg.obj.
	 */
	private void handleMessage(Message msg)
	{
		MSGLoginResponse response = null;
	    
		switch (msg.what) 
		{
			case GUI_HANDLER_VIBRATE:
				
				if (m_vibrator != null)
				{
					m_vibrator.vibrate(150L);
				} 
				
				break;
			// A refused login disconnects the refused side with auto-reconnect on, removes the
			// stored web password and broadcasts the disconnected state.
			case GUI_HANDLER_CONNECTION_REFUSED:
				response = (MSGLoginResponse) msg.obj;
				
				if (response != null)
				{
					// With a response only that side is disconnected; without one both are.
					disconnectFromServer(true, response.isMaster(), !response.isMaster());

					// Decided from the side that refused, since the disconnect runs later on the
					// sending thread: the toast shows when the other side isn't usable either.
					if (!(response.isMaster() ? m_connectionManager.canItSendDataOnSupervisor() : m_connectionManager.canItSendDataOnMaster()))
					{
						Toast.makeText(this, getString(R.string.dialog_serveraccess_denied_message) + "\n" + response.getMessage() + "\nSTATUS: " + response.getStatus(), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					disconnectFromServer(true, true, true);
					Toast.makeText(this, getString(R.string.dialog_serveraccess_denied_message), Toast.LENGTH_LONG).show();
				}

				// Remove the stored web password
				NApplication.getApplicationSharedPreferences().edit().remove("webPassword").apply();
				Utils.broadCastAction("INTENT_ACTION_DISCONNECTED");
				break;

			case GUI_HANDLER_CONNECTION_ACCEPTED:

				response = (MSGLoginResponse) msg.obj;

				// The toast is skipped once when suppressConnectionToast was set, then the flag
				// resets.
				if (response != null && !suppressConnectionToast) {
					Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
				}

				suppressConnectionToast = false;
				Utils.broadCastAction("INTENT_ACTION_CONNECED");
				break;
		}
	}

	/**
	 * Reacts to preference changes while the service runs: special features, shake detection and
	 * count, and open-task filters.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A null key (sent when preferences are cleared on newer Android) becomes "", since
		// switching on a null String throws NullPointerException.
		if (key == null)
		{
			key = "";
		}
		
		switch (key)
	    {
			// Enabling makes a Handler on the live thread or starts a new thread; disabling
			// removes queued polls and quits the thread.
			case "EnableSpecialFeatures":
				if(Utils.areSpecialHBAFeaturesEnabled())
				{
					// A quit thread cannot be restarted, so a new HandlerThread is made when the
					// old one is no longer alive.
					if (mOpenTaskListThread != null && mOpenTaskListThread.isAlive()) {
						m_OpenTaskListHandler = new Handler(mOpenTaskListThread.getLooper());
					} else {
						mOpenTaskListThread = new HandlerThread("GetOpenTaskListThread");
						mOpenTaskListThread.start();
						m_OpenTaskListHandler = new Handler(mOpenTaskListThread.getLooper());
					}
				}
				else
				{
					if (m_OpenTaskListHandler != null) {
						m_OpenTaskListHandler.removeCallbacks(m_OpenTaskListPolling);
					}

					if (mOpenTaskListThread != null) {
						mOpenTaskListThread.quit();
					}
				}
				break;
	    
		 	// Disabling only unregisters the listener; re-enabling registers a fresh
		 	// ShakeDetector.
		 	case "cbEnableShake":

				if (sharedPreferences.getBoolean(key, false)) {
					startShakeDetector();
				} else if (mSensorManager != null) {
					mSensorManager.unregisterListener(mShakeDetector);
				}

			 	break;
				
		 	// Parsed from mSettings like startShakeDetector; a non-numeric value throws
		 	// NumberFormatException.
		 	case "edShakeCount":

		 		mCountShake  = Integer.parseInt(Utils.getPrefString(mSettings, key, "3"));
				L.d("MCALL", "Shake detector configured with " + mCountShake + " shake(s)");
				
				break;
			// A filter change restarts polling after the interval so the next request uses the new
			// values.
			case "openTaskStatus":
			case "openTaskLimit":
				if(m_OpenTaskListHandler != null) {
					m_OpenTaskListHandler.removeCallbacks(m_OpenTaskListPolling);
					m_OpenTaskListHandler.postDelayed(m_OpenTaskListPolling, m_OpenTaskPollInterval);
				}
				break;
	    }
	}

	private HandlerThread mOpenTaskListThread;
	private Handler m_OpenTaskListHandler;
	/**
	 * Treated as seconds by the polling runnable, which multiplies it by 1000.
	 */
	private final int m_OpenTaskPollInterval = 15;
	private int mCountShake = 3;
	private boolean mLWPActive = false;

	/**
	 * Reposts itself every 15 * 1000 = 15000 ms and requests the open-task list with the stored
	 * status and limit (defaults 1 and 50).
	 */
	private final Runnable m_OpenTaskListPolling = new Runnable()
	{
		@Override
		public void run() {

			// Reposting before the request keeps the cycle running even when this round sends
			// nothing.
			m_OpenTaskListHandler.postDelayed(this, (long) m_OpenTaskPollInterval * 1000);

			// Requests go out only when a server can take data and no connect is in progress.
			if(isConnectedToAnyServer() && !isTryToConnectToAnyServer()){

				int openTaskStatus = NApplication.getApplicationSharedPreferences().getInt("openTaskStatus", 1);
				int openTaskLimit = NApplication.getApplicationSharedPreferences().getInt("openTaskLimit", 50);

				m_connectionManager.requestOpenTaskList(openTaskStatus, openTaskLimit);
			}
		}
	};

	/**
	 * Shows the battery warning only when mdBatteryMode is "ALL"; the default "DN" and any other
	 * value return early.
	 */
	public void launchMandownStandbyActivityOnPowerDown()
	{
		String notifyPowerDownMode = mSettings.getString("mdBatteryMode", "DN");

		if (!"ALL".equals(notifyPowerDownMode))
		{
			return;
		}
		
		Intent i = new Intent( this, BatteryWarningPopUp.class );
		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity(i);		
	}

	/**
	 * Opens the lock screen only when cbLockScreen is on; starting an activity from a service
	 * needs FLAG_ACTIVITY_NEW_TASK.
	 */
	public void showLockScreenActivity()
	{
		boolean lockScreenOptionIsActive = mSettings.getBoolean("cbLockScreen", false);

		if (lockScreenOptionIsActive)
		{
			Intent i = new Intent( this, LockScreenActivity.class );
			i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			startActivity(i);		
		}
	}

	/**
	 * Logs go out with the phone status message; the true argument is what requests them.
	 */
	public void sendApplicationLogs()
	{
		if (m_connectionManager != null)
		{
			L.d("Sending logs..");
			m_connectionManager.sendPhoneStatusInformation(true);
		}
		else
		{
			L.w("Not sending logs: No connectionManager active.");
		}
	}

	/**
	 * Plays a downloaded ringtone only if it is the one an alarm is waiting for, then arms the
	 * countdown of the first active unread alarm whose ringtone name contains the file name.
	 */
	public void ringToneReceived(String filename)
	{
		L.d("Ringtone: " + filename + " just received from Server!");

		// A null wait, or a different file, leaves the download unplayed.
		if (!filename.equals(m_waitingRingtoneDownload)) {
			// Ringtone was not currently needed right now
			return;
		}

		String fileNameFull = ConnectionManager.STORAGE_PATH + filename;

		playSound(Uri.fromFile(new File(fileNameFull)));

		// Activate the ringtone countdown of the alarm that uses this ringtone
		List<MSGRecord> activeAlarms = m_application.getAllActiveUnreadAlarms();
		for (MSGRecord m : activeAlarms) {
			if (m.getClientRingtone() != null && m.getClientRingtone().contains(filename)) {
				activateRingtoneCountDown(m);

				// Only one message was used for the ringtone download, do not countdown on other messages as well
				break;
			}
		}
	}

	/**
	 * The accept and reject entry points resolve a record by notification id or by job id and
	 * share acceptRecord or rejectRecord.
	 */
	public void acceptAlarm(int alarmId)
	{
		MSGRecord record = m_application.getRecordByNotificationID(alarmId);
		acceptRecord(record);
	}

	public void acceptJobId(String jobId)
	{
		MSGRecord record = m_application.getLatestEscalationByJobID(jobId);
		acceptRecord(record);
	}

	/**
	 * Unknown ids give null and are ignored; otherwise the acceptance is sent and any open alarm
	 * popup is told to close.
	 */
	private void acceptRecord(MSGRecord record)
	{
		if(record == null)
		{
			return;
		}

        L.d("WATCH", "Accepted the alarm " + record.getJobId() + " on watch");
		m_application.getRecordsOwner().respondWithAcceptance(record);
		Utils.broadCastAction(INTENT_ACTION_CLOSE_ALARM_POPUP);
	}

	public void rejectAlarm(int alarmId)
	{
		MSGRecord record = m_application.getRecordByNotificationID(alarmId);
		rejectRecord(record);
	}

	public void rejectJobId(String jobId)
	{
		MSGRecord record = m_application.getLatestEscalationByJobID(jobId);
		rejectRecord(record);
	}
	
	public void rejectRecord(MSGRecord record)
	{
		if(record == null)
		{
			return;
		}

        L.d("WATCH", "Rejected the alarm " + record.getJobId() + " on watch");
		m_application.getRecordsOwner().respondWithRejection(record);
		Utils.broadCastAction(INTENT_ACTION_CLOSE_ALARM_POPUP);
	}


	/**
	 * Marks the last local response as delivered, queues the record in the process-wide outgoing
	 * queue and tries to start sending.
	 */
	private void sendMessage(MSGRecord _record)
	{
		if(_record == null)
			return;
		
		_record.getLastLocalResponse().DELIVERED = true;
		
		NApplication.OUTGOING_Q.add(_record);
		
	    startOutgoingProcess();
	}
	
	//DATA changing
	@Override
	public void onDataChanged(DataEventBuffer dataEventBuffer) {
		
		// Dispatches each changed watch data item by path; deleted items are ignored, and unknown
		// paths fall through without action.
		for (DataEvent event : dataEventBuffer) {
	    	if (event.getType() == DataEvent.TYPE_CHANGED) {

	            // DataItem changed
                DataItem item = event.getDataItem();
                L.d("WATCH", "Received data changed: " + item.getUri().getPath());

				// Items without a path are skipped before the comparisons below.
				if(item.getUri().getPath() == null)
                    continue;

                if (item.getUri().getPath().compareTo("/nvalarmlist") == 0) {
                    
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    String command = dataMap.getString("nv_command");
                    L.d("WATCH", "Alarm list command received: " + command);

                    if(command != null) {

                    	L.d("WATCH", "Send alarm list to the watch");

                        // "nv_get" replies with the stored launch list; "nv_fetch" remembers the
                        // request id and asks the server for a fresh list instead.
                        if(command.equals("nv_get")) {
                            
                            sendAlarmListToWatch();
                        } else if(command.equals("nv_fetch")) {

                        	mAlarmListRequest = dataMap.getString("nv_req_id");
                            
                            L.d("WATCH", "Reload alarm from the server, req: " + mAlarmListRequest);
                            requestLaunch(m_requestHandler, 100);
                        }
                    }
                    
                } else if (item.getUri().getPath().compareTo("/nvalrlaunch") == 0) {
                        
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    // nv_alrkey is an index into the launch list here, while /nvrecordconfirm
                    // reads it as a job id string.
                    int launchKey = dataMap.getInt("nv_alrkey");

                    // Stored so the confirmation sent later echoes this request id.
                    mLaunchRequest = dataMap.getString("nv_req_id");
                    L.d("WATCH", "Watch received launch alarm command for id: " + launchKey);

                    launchAlarmDirect(launchKey);
                    
                } else if (item.getUri().getPath().compareTo("/nvtasklaunch") == 0 ) {
                		
                	DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                	int launchKey = dataMap.getInt("nv_alrkey");
                	
                	mLaunchRequest = dataMap.getString("nv_req_id");
                	String subject = dataMap.getString("nv_task_subject");
                	String text = dataMap.getString("nv_task_msg");

                	L.d("WATCH", "Watch received launch task command for id: " + launchKey + " s:" + subject + " m:" +  text);
                	
                	sendTaskDirect(launchKey, subject, text);
                	
                } else if (item.getUri().getPath().compareTo("/nvrecordconfirm") == 0) {
                        
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    String recordId = dataMap.getString("nv_alrkey");
                    int type = dataMap.getInt("nv_record_confirm_type"); 

                    L.d("WATCH", "Received conf type " + type + " for record " + recordId);

                    // Type 0 accepts and 1 rejects; any other type is ignored.
                    if(type == 0) {
                        
                        acceptJobId(recordId);
                        
                    } else if(type == 1) {
                       
                    	rejectJobId(recordId);
                    }
                } else if (item.getUri().getPath().compareTo("/nvattachmentget") == 0)
				{

					DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
					String recordId = dataMap.getString("nv_alrkey");
					requestAttachments(recordId);
                } else if (item.getUri().getPath().compareTo("/nvfileidget") == 0) {

                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                    // Stored in a field because requestAttachment reads it from there.
                    mAttachmentRequest = dataMap.getString("nv_attachment_id");
                    requestAttachment();
                } else if (item.getUri().getPath().compareTo("/nvmsgrecordsget") == 0) {

                    L.d("MOBIWEAR", "Received request for syncing alarms");
                    sendRecordsToWatch();
                } else if (item.getUri().getPath().compareTo("/nvtaskupdate") == 0) {

                    final DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    final String recordId = dataMap.getString("nv_alrkey");
                    final int type = dataMap.getInt("nv_task_update_type"); 

                    L.d("MOBIWEAR", "Received request for updating task (" + recordId + ") alarms: type: " + type);

                    // Type 3 posts a comment on a separate thread; every other type goes to
                    // updateTask.
                    if(type == 3) {

                        new Thread() {
                            @Override
                            public void run() {
                                String subject = dataMap.getString("nv_task_comment_subject");
								String comment = dataMap.getString("nv_task_comment_message");
                                sendTaskComment(recordId, subject, comment);
                            }
                        }.start();

                    } else {
                        updateTask(recordId, type);
                    }
                }
        	}
        }
	}
	
	/**
	 * Request ids from the watch, each cleared after its reply is built so later unsolicited
	 * messages carry no stale id.
	 */
	private String mAlarmListRequest;
    private String mAttachmentRequest;
    private String mLaunchRequest;

	/**
	 * Asks the attachments owner for the file the watch last requested in /nvfileidget.
	 */
	private void requestAttachment() {
	    
        L.d("WEAR", "Requested an attachment");
	    NApplication.CONTEXT.getAttachmentsOwner().request(mAttachmentRequest, true);
    }

	/**
	 * Serializes the current launch list and puts it at /nvalarmlist with command "nv_set"; a list
	 * that cannot be serialized is logged and not sent.
	 */
	public void sendAlarmListToWatch()
	{
        Asset asset = AssetHelper.createAssetFromObject(m_application.getLaunchables());

        if (asset == null) {
            L.e("Could not serialize the alarm list");
            return;
        }

		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/nvalarmlist");
        putDataMapReq.getDataMap().putString("nv_command", "nv_set");
		putDataMapReq.getDataMap().putAsset("nv_data", asset);
		putDataMapReq.getDataMap().putLong("request_timestamp", System.currentTimeMillis());
		
		// A pending fetch id is echoed once, so the watch can match this answer to its request.
		if(mAlarmListRequest != null) {
			putDataMapReq.getDataMap().putString("nv_req_id", mAlarmListRequest);
		}

		PutDataRequest request = putDataMapReq.asPutDataRequest();
		PendingResult<DataApi.DataItemResult> pendingResult =  Wearable.DataApi.putDataItem(mGoogleApiClient, request);

		mAlarmListRequest = null;

		pendingResult.setResultCallback(dataItemResult -> {
            if (dataItemResult.getStatus().isSuccess())
			{
				L.d("MCALL", "Watch sent to network: " + dataItemResult.getDataItem().getUri());
			}
			else
			{
				// Log an error
				L.e("MCALL", "Failed to send: (" + dataItemResult.getStatus().getStatusCode() + ")" + dataItemResult.getStatus().getStatusMessage());
			}
		});
	} 

	/**
	 * alarmSent and taskSent both report success (1) to the watch with the pending request id.
	 */
	public void alarmSent() {

		L.d("MOBISERVICE", "The alarm " + mLaunchRequest + " was sent");
		
		sendLaunchConfirmationToWatch(1);
	}

	public void taskSent() {
		
		L.d("MOBISERVICE", "The task " + mLaunchRequest + " was sent");
		
		sendLaunchConfirmationToWatch(1);
	}

	/**
	 * Short feedback vibration; without a vibrator it only logs.
	 */
	public void vibrateNow(long milliseconds){
		if(m_vibrator != null){
			L.v("MCALL", "Alarm/Task/Tae was launched. Vibrate for " + milliseconds + " milliseconds!");
			m_vibrator.vibrate(milliseconds);
		} else {
			L.e("MCALL", "Vibrator was null in MobiService. Could not vibrate!");
		}
	}

	/**
	 * Result 1 means the launch was sent and 0 that it failed; the request id is attached when one
	 * is pending and then cleared.
	 */
	private void sendLaunchConfirmationToWatch(int result) 
	{
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/nvlaunchconfirm");
		putDataMapReq.getDataMap().putInt("nv_data", result);
		putDataMapReq.getDataMap().putLong("request_timestamp", System.currentTimeMillis());

		if (mLaunchRequest != null)
		{
			putDataMapReq.getDataMap().putString("nv_req_id", mLaunchRequest);
		}

		mLaunchRequest = null;

		PutDataRequest request = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, request).setResultCallback(dataItemResult -> {
			if (dataItemResult.getStatus().isSuccess())
			{
				L.d("MCALL", "Successfully sent request reply: " + dataItemResult.getDataItem().getUri());
			}
			else
			{
				L.e("MCALL", "Failed to send request reply: (" + dataItemResult.getStatus().getStatusCode() + ")" + dataItemResult.getStatus().getStatusMessage());
			}
		});
	}

	/**
	 * Loads, scales and sends a stored picture on a background thread so file decoding stays off
	 * the caller's thread.
	 */
	public void sendPictureToWatch(String attachmentId)
	{
		new Thread(() -> {

            String fullFileName = ConnectionManager.STORAGE_PATH + attachmentId;
            L.d("Received picture " + fullFileName + " send to the watch");

            // The file is read from STORAGE_PATH plus the attachment id; a null bitmap ends the
            // thread without sending.
            Bitmap bitmap = ViewUtils.loadBitmapScaled(fullFileName, 640);

            if (bitmap == null)
			{
				L.e("Could not resize the picture attachment");
				return;
			}

			Asset asset = AssetHelper.createAssetFromBitmap(bitmap);
			PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/nvattachment");
			putDataMapReq.getDataMap().putString("nv_attachment_id", attachmentId);
			putDataMapReq.getDataMap().putAsset("nv_data", asset);
			putDataMapReq.getDataMap().putLong("request_timestamp", System.currentTimeMillis());
			PutDataRequest request = putDataMapReq.asPutDataRequest();
			// Urgent items are delivered to the watch at once instead of being batched.
			request.setUrgent();
			Wearable.DataApi.putDataItem(mGoogleApiClient, request).setResultCallback(dataItemResult -> {
				if (dataItemResult.getStatus().isSuccess())
				{
					L.d("Sent picture attachment to watch network: " + dataItemResult.getDataItem().getUri());
				}
				else
				{
					L.e("Failed to send picture attachment to watch: (" + dataItemResult.getStatus().getStatusCode() + ")" + dataItemResult.getStatus().getStatusMessage());
				}
			});
		}).start();
	}

	/**
	 * Requests every attachment of the latest escalation for the job; a missing record or
	 * attachment list sends nothing.
	 */
	private void requestAttachments(String recordId) {

	    L.d("WATCH", "Request attachments for job " + recordId);

        MSGRecord escalation = m_application.getLatestEscalationByJobID(recordId);

        if(escalation != null && escalation.getAttachments() != null)
		{
            for (Attachment attachment : escalation.getAttachments()) 
            {
                m_application.getAttachmentsOwner().request(attachment.fileId, true);
            }
        }
    }
	
	/**
	 * Sends all stored records at /nvmsgrecords; skips when the watch client is not connected or
	 * the store is empty.
	 */
	public void sendRecordsToWatch()
	{
		// Check if connected
		if (!mGoogleApiClient.isConnected())
		{
			L.d("MOBIWEAR", "Will not send records to watch because Google API client is not connected");
			return;
		}
		
		final FileSerialized records = m_application.getRecordsData();
		
		if(records.hasRecords()) {

            // Serializing the whole record store happens on a new thread, away from the caller.
            new Thread() {
                @Override
                public void run() {
				
					L.d("MOBIWEAR", "Send " + records.getTotalRecords() + " message records to the watch");

					Asset asset = AssetHelper.createAssetFromObject(records);

                    if (asset == null) {
                        L.e("MOBIWEAR", "Could not serialize the application records");
                        return;
                    }

                    PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/nvmsgrecords");
                    putDataMapReq.getDataMap().putAsset("nv_data", asset);
                    putDataMapReq.getDataMap().putLong("request_timestamp", System.currentTimeMillis());
                    PutDataRequest request = putDataMapReq.asPutDataRequest();
                    Wearable.DataApi.putDataItem(mGoogleApiClient, request).setResultCallback(dataItemResult -> {
						if (dataItemResult.getStatus().isSuccess()) {
							L.d("MOBIWEAR", "Sent message records to network: " + dataItemResult.getDataItem().getUri());
						} else {
							L.e("MOBIWEAR", "Failed to send message records: (" + dataItemResult.getStatus().getStatusCode() + ")" + dataItemResult.getStatus().getStatusMessage());
						}
					});
				
				}
			}.start();
			
		} else {
			L.i("MOBIWEAR", "No records to send, list is empty");
		}
	}
	
	/**
	 * Sends the latest copy of one record at /nvmsgrecordupdate from a new thread; unlike
	 * sendRecordsToWatch it does not check the client connection first.
	 */
	public void recordUpdated(final String recordId)
	{
		new Thread() {
			@Override
			public void run() {
				L.d("MOBIWEAR", "Send update for record " + recordId);
				
				// getLastRecordForId may yield null, which ends the thread if serializing it
				// fails.
				MSGRecord record = m_application.getRecordsData().getLastRecordForId(recordId);
		        Asset asset = AssetHelper.createAssetFromObject(record);

                if (asset == null) {
                    L.e("MOBISERVICE", "Could not serialize the updated message record");
                    return;
                }

		        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/nvmsgrecordupdate");
				putDataMapReq.getDataMap().putAsset("nv_data", asset);
		        putDataMapReq.getDataMap().putLong("request_timestamp", System.currentTimeMillis());
		        PutDataRequest request = putDataMapReq.asPutDataRequest();
		        Wearable.DataApi.putDataItem(mGoogleApiClient, request).setResultCallback(dataItemResult -> {
		            if (dataItemResult.getStatus().isSuccess())
					{
						L.d("MCALL", "Sent updated record to watch: " + dataItemResult.getDataItem().getUri());
					}
					else
					{
						// Log an error
						L.e("MCALL", "Failed to send alarm update to watch: (" + dataItemResult.getStatus().getStatusCode() + ")" + dataItemResult.getStatus().getStatusMessage());
					}
				});
			}
		}.start();
	}
	
	/**
	 * Sends the watch's comment for the job's latest escalation, then records it locally as a
	 * delivered response of type "M"; an unknown job id sends nothing.
	 */
	private void sendTaskComment(String recordId, String subject, String text)
	{
	    MSGRecord record = m_application.getLatestEscalationByJobID(recordId);

        L.d("WATCH", "Send task comment (" + recordId + ") to the watch s: " + subject + " m: " + text);

        if(record != null) {

            getConnectionManager().sendXMLTaskComment(record.getJobId(), record.getTaskID(), subject, text, null, null);
            
            L.d("WATCH", "Comment sent");
		
    		MSGResponse lastResponse = new MSGResponse();
    		lastResponse.RESPONSE_MSG = subject;
    		lastResponse.RESPONSE_STATUS = 2;
    		lastResponse.RESPONSE_TIME = System.currentTimeMillis();
			lastResponse.RESPONSE_STATUS_TYPE = "M";
    		lastResponse.DELIVERED = true;

            record.addResponseMSG(lastResponse);
		}
	}
	
	/**
	 * Marks the latest escalation read, adds a response for the watch reply, saves, and queues it
	 * for sending; type 0 gives "S", 1 "C", 2 "c", and other values leave the status type unset.
	 */
	public void updateTask(String recordId, int typeInt) 
	{
	    MSGRecord record = m_application.getLatestEscalationByJobID(recordId);
		
		L.d("WATCH", "Update task " + recordId + " on watch");
		
		if (record != null)
		{
			L.d("WATCH", "Updating task with watch reply " + typeInt);
			
			record.markAsRead();
			
			MSGResponse lastResponse = new MSGResponse();
    		lastResponse.RESPONSE_MSG = "";
    		lastResponse.RESPONSE_STATUS = 2;
    		lastResponse.RESPONSE_TIME = System.currentTimeMillis();
					
			switch(typeInt)
			{
				case 0:
						lastResponse.RESPONSE_STATUS_TYPE = "S";
					break;
				case 1:
						lastResponse.RESPONSE_STATUS_TYPE = "C";
					break;
				case 2:
						lastResponse.RESPONSE_STATUS_TYPE = "c";
					break;
			}
			
			record.addResponseMSG(lastResponse);
			// Saved before queuing so the response survives even if sending fails.
			m_application.saveFiles();
	
			sendMessage(record);
		}
	}

	/**
	 * Remembers each plugged or unplugged report and sends the headset-off alarm only on a
	 * plugged-to-unplugged change; for example plugged then unplugged sends it, two unplugs in a
	 * row only broadcast.
	 */
	public void headsetStatusChanged(int headsetStatusPlugged)
	{
		switch (headsetStatusPlugged)
		{
			case HEADSET_STATUS_PLUGGED:
				break;

			case HEADSET_STATUS_UNPLUGGED:

				Utils.broadCastAction(HEADSET_UNPLUGGED);

				if (mHeadSetLastStatus == HEADSET_STATUS_PLUGGED)
				{
					launchHeadsetOffAlarm();
				}
				break;

			// Unknown reports reset the memory, so a following unplug does not count as coming
			// from plugged.
			default:
				mHeadSetLastStatus = HEADSET_STATUS_UNKNOWN;
				return;
		}

		mHeadSetLastStatus = headsetStatusPlugged;
	}

	/**
	 * Sends TAE 104 only when the pull-cord option is enabled.
	 */
	private void launchHeadsetOffAlarm()
	{
		if(!Utils.isPullCordEnabled())
		{
			L.v("MCALL", "PULL CORD TAE is not enabled in the settings. Call ignored.");
			return;
		}

		TaeAlarmBroadcast.send(104, getApplicationContext());
	}

	public void sendNFCTagInformation(String tagInformation)
	{
		m_connectionManager.sendNFCTagInformation(tagInformation);
	}

	/**
	 * Sends the floor measurement scans of the older AltBeacon service, with the Wi-Fi list, as a
	 * site survey.
	 */
	public void sendAntennaInformation()
	{
		// Passes no antenna id and no cell info, unlike sendSiteSurvey.
		m_connectionManager.sendSiteSurvey(BeaconService.mMeasurementScanHistories, null, getWifiList(), null, null);
	}

	/**
	 * Refreshes the location, then sends Wi-Fi, cell and beacon data tagged with the antenna id
	 * when the result allows a survey, filling the result with the beacon and Wi-Fi counts.
	 */
	public SiteSurveyResult sendSiteSurvey(String siteSurveyAntennaIdentification)
	{
		LocationService.triggerCurrentLocationRefresh();

        L.d("Site survey Antennas id: " + siteSurveyAntennaIdentification);

		SiteSurveyResult result = new SiteSurveyResult(this, isConnectedToAnyServer());

		if(result.canMakeSiteSurvey())
		{
			AndroidApiBeaconService androidApiBeaconService = AndroidApiBeaconService.getInstance();
			List<ScanResult> wifis = getWifiList();
			// A null Wi-Fi list counts as 0.
			int numWifis = wifis == null ? 0 : wifis.size();
			int numBeacons = 0;

			TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			List<CellInfo> cellInfo = null;

			// Cell info is only read with coarse-location permission; otherwise null is sent.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && tel != null)
			{
				cellInfo = tel.getAllCellInfo();
			}

			// Without the beacon service the survey is still sent, without beacons; BLE-capable
			// devices also get a hint to enable beacon location.
			if (androidApiBeaconService == null)
			{
				if (result.isBLECapable())
				{
					Toast.makeText(this, R.string.please_enable_beacon_location, Toast.LENGTH_LONG).show();
				}

				m_connectionManager.sendSiteSurvey(null, null, wifis, siteSurveyAntennaIdentification, cellInfo);
			}
			else
			{
				ArrayList<BeaconMeasureHistoryModel> allBeaconScanHistories = androidApiBeaconService.getScanBeaconsHistories();

				if(allBeaconScanHistories != null)
				{
					numBeacons = allBeaconScanHistories.size();
				}

				m_connectionManager.sendSiteSurvey(allBeaconScanHistories, null, wifis, siteSurveyAntennaIdentification, cellInfo);
			}

			result.setResults(numBeacons, numWifis);
		}

		return result;
	}

	public void sendMyStatus(int newStatus)
	{
		if(m_connectionManager != null) {
			m_connectionManager.setMyPresenceStatus(newStatus);
		}
	}
	
	/**
	 * Sorts the scan results by signal level, strongest first: -40 dBm comes before -70 dBm.
	 */
	public List<ScanResult> getWifiList() {

		List<ScanResult> wifiScanResultList = mWifiManager.getScanResults();

		Collections.sort(wifiScanResultList, (lhs, rhs) -> Integer.compare(rhs.level, lhs.level));

		return wifiScanResultList;
	}
	
	/**
	 * The permission is checked inline, hence the suppressed lint warning; returns null without
	 * permission or TelephonyManager.
	 */
	@SuppressWarnings("MissingPermission")
	private List<CellInfo> getCellInfoList()
	{
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		List<CellInfo> cellInfo = null;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && tel != null)
		{
			cellInfo = tel.getAllCellInfo();
		}

		return cellInfo;
	}

	/**
	 * Starts LWP on the connection, broadcasts the start after 1 s, and refreshes the notification
	 * with the LWP text and icon.
	 */
	public void startLoneWorker()
	{
		m_connectionManager.startLoneWorker();

		mMainThreadHandler.postDelayed(() -> Utils.broadCastAction(INTENT_ACTION_START_LWP), 1000);

		// Must be set before setConnected, which reads it to choose the text and icon.
		mLWPActive = true;
		setConnected();
	}

	public void stopLoneWorker()
	{
		m_connectionManager.stopLoneWorker();

		Toast.makeText(this, R.string.records_menu_lwp_stop, Toast.LENGTH_LONG).show();
		Utils.broadCastAction(INTENT_ACTION_STOP_LWP);

		// Cleared before setConnected so the presence text and connected icon come back.
		mLWPActive = false;
		setConnected();
	}

	/**
	 * Asks to re-enable Bluetooth only when some feature that needs it is on: beacon location,
	 * Brinovo, a Flic or BLE button, or a paired bluetrak device.
	 */
	public void onBluetoothDisabled() {
		if(mSettings.getBoolean("cbEnableNativeBeaconLocation", false)
			|| mSettings.getBoolean("cbEnableBrinovo", false)
			|| mSettings.getBoolean("useFlicButton", false)
			|| mSettings.getBoolean("cbEnableBleButtonService", false)
			|| bluetrakControl.hasDevice()) {
			askUserToEnableBluetooth();
		}
	}

	/**
	 * Waits 1400 ms, then asks through a popup unless Bluetooth has come back on meanwhile; result
	 * code 0 from the popup enables the adapter.
	 */
	public void askUserToEnableBluetooth() {

		if(!Utils.isBluetoothConnectPermissionGranted(this)) {
			L.w("NOT asking the user to re-activate Bluetooth: Required permission not granted.");
			return;
		}

		// The delay lets a quick off-on toggle pass without a prompt.
		mMainThreadHandler.postDelayed(() -> {
			final BluetoothManager bluetoothManager = (BluetoothManager) NApplication.CONTEXT.getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager == null || bluetoothManager.getAdapter() == null) {
				L.e("No Bluetooth available. Not asking the user!");
				return;
			}
			if (bluetoothManager.getAdapter().isEnabled()) {
				//Bluetooth is enabled again
				L.i("Bluetooth was enabled again. Not asking the user!");
				return;
			}

			Intent intent = new Intent( this, BasicPopUp.class );
			intent.putExtra("POPUP_ACTIVITY_TITLE", R.string.bluetooth_off);
			intent.putExtra("POPUP_TITLE", R.string.switch_bluetooth_on);
			intent.putExtra("POPUP_MESSAGE", R.string.bluetooth_needed);
			// Built inside the main-thread runnable, so the new Handler delivers the popup's
			// result on the main looper.
			intent.putExtra("RESULT_RECEIVER", new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// The permission is checked again because it may have been revoked while the
					// popup was open.
					if(resultCode == 0){
						final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if(mBluetoothAdapter != null && Utils.isBluetoothConnectPermissionGranted(MobiService.this)) {
							mBluetoothAdapter.enable();
						}
					}
				}
			});
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			startActivity(intent);
		}, 1400);
	}

	/**
	 * With cbEnableNFC on, a popup offers the NFC settings screen; result code 0 opens it.
	 */
	public void onNfcDisabled() {
		if(mSettings.getBoolean("cbEnableNFC", false)){
			Intent intent = new Intent( this, BasicPopUp.class );
			intent.putExtra("POPUP_ACTIVITY_TITLE", R.string.nfc_off);
			intent.putExtra("POPUP_TITLE", R.string.nfc_settings);
			intent.putExtra("POPUP_MESSAGE", R.string.nfc_needed);
			intent.putExtra("RESULT_RECEIVER", new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if(resultCode == 0){
						Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			});
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			startActivity(intent);
		}
	}

	/**
	 * Rebuilds the notification text for the new status, but only while connected; otherwise the
	 * disconnected or connecting text stays.
	 */
	@Override
	public void onPresenceStatusChanged() {
		if(isConnectedToAnyServer()) {
			setConnected();
		}
	}

	/**
	 * All getString calls in the service, including notification and toast texts, resolve in the
	 * wrapped locale.
	 */
	@Override
	protected void attachBaseContext(Context base)
	{
		// Apply the app's language to the base context
		super.attachBaseContext(nvContextWrapper.wrap(base, new Locale(nvContextWrapper.getLanguage())));
	}

	/**
	 * Ignored before onStartCommand registers the receiver or after onDestroy clears it.
	 */
	public void setRecordsActivity(RecordsActivity recordsActivity)
	{
		if(m_broadcastReceiver != null) {
			m_broadcastReceiver.setRecordsActvity(recordsActivity);
		}
	}
}
