/*
 * Boots the app's shared state and background services. onCreate stores the instance in CONTEXT,
 * starts logging, loads the default SharedPreferences into a static field, registers preference
 * listeners, initialises the records, beacon list, alarm launcher and presence owners, picks the
 * app language, applies default settings, then loads the beacon file on a background thread and
 * the contact list directly. startServices and stopService start and stop the background services
 * according to preference flags; they read the static preferences set in onCreate, so they depend
 * on it having run. The beacon settings object is guarded by a read-write lock: getters take the
 * read lock, while loads and saves run on new threads under the write lock.
 */
package at.newvoice.mobicall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import at.newvoice.mobicall.alarmLaunching.AlarmLauncher;
import at.newvoice.mobicall.config.DefaultSettings;
import at.newvoice.mobicall.data.AttachmentsOwner;
import at.newvoice.mobicall.data.BeaconListOwner;
import at.newvoice.mobicall.data.LaunchablesOwner;
import at.newvoice.mobicall.data.RemoteConfigOwner;
import at.newvoice.mobicall.data.presence.PresenceOwner;
import at.newvoice.mobicall.data.records.RecordsOwner;
import at.newvoice.mobicall.file.FileBeaconsSerialized;
import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.location.LocationSettingsWatchdog;
import at.newvoice.mobicall.locationPolling.LocationPollingService;
import at.newvoice.mobicall.phoneStatus.PhoneStatusService;
import at.newvoice.mobicall.records.ContactList;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGRequestHotel;
import at.newvoice.mobicall.records.MiniBarStatus;
import at.newvoice.mobicall.records.RoomStatus;
import at.newvoice.mobicall.utils.DeviceMonitor;
import at.newvoice.mobicall.utils.ForegroundChecker;

import ch.newvoice.mobicall.beacon.BluetoothWatchdog;
import ch.newvoice.mobicall.beacon.KnownBeaconModel;
import ch.newvoice.mobicall.beacon.Navigation;
import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.bleButton.BleButtonService;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.settings.CustomButtonSettings;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.BluetoothUtils;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.PRNGFixes;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import com.google.firebase.FirebaseApp;

import io.flic.lib.FlicManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NApplication extends MultiDexApplication implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Logs every preference change for diagnostics. The value's type is unknown here, so it tries
     * getString, getBoolean, getLong and getFloat in turn. SharedPreferences throws
     * ClassCastException when the stored type differs, and the empty catches swallow it, so
     * normally only the matching type produces a log line.
     */
    static SharedPreferences.OnSharedPreferenceChangeListener devMonitoringSharedPrefsListener = (prefs, key) -> {
        // The framework can report a null key, for example when all preferences are cleared. It
        // becomes an empty string so the string checks below cannot fail; such a key is then
        // normally absent and is logged as removed.
        if (key == null)
            key = "";
        // A key that is no longer present has no value to read, so only its removal is logged.
        if(prefs.contains(key) == false){
            L.i("SharedPrefs changed: " + key + " was removed");
            return;
        }

        // The new password value is never written to the log; only the fact that it changed.
        if(key.equalsIgnoreCase("uiSettingsPassword")){
            L.i("Changed password to: [REDACTED]");
            return;
        }

        try {
            // String values are cut to 200 characters so that long settings don't flood the log.
            L.i("SharedPrefs changed: " + key + " to: " + StringUtils.truncate(prefs.getString(key, "??"), 200));
        } catch (Exception e) {  }
        try {
            L.i("SharedPrefs changed: " + key + " to: " + prefs.getBoolean(key, false));
        } catch (Exception e) {  }
        try {
            L.i("SharedPrefs changed: " + key + " to: " + prefs.getLong(key, 0L));
        } catch (Exception e) {  }
        try {
            L.i("SharedPrefs changed: " + key + " to: " + prefs.getFloat(key, 0F));
        } catch (Exception e) {  }
    };


	/**
	 * Holds only a relative name until onCreate prefixes it with the app's files directory, giving
	 * "<filesDir>/beacons.mcl". Code that reads it before onCreate gets the bare name.
	 */
	public static String BEACONS_STORE_FILE_NAME = "/beacons.mcl";
    public static final String NV_LOCMAP_RECEIVED = "NV_LOCMAP_RECEIVED";
    public static final String NV_LOCMAP_RECEIVED_DATA = "NV_LOCMAP_RECEIVED_DATA";
    public static final String NV_LOCMAP_NVX_APP = "NV_LOCMAP_NVX_APP";
    /**
     * Set first thing in onCreate. Static helpers such as startNativeBeaconScanning reach the
     * instance owners through it.
     */
    public static NApplication CONTEXT;
    public static String PACKAGE_NAME;
    public static final int RING_SILENT = 9;
    public static final String LANGUAGE_KEY = "language";
    /**
     * Stays "en" until onCreate picks the stored or device language. It is then updated by
     * onSharedPreferenceChanged whenever LANGUAGE_KEY changes.
     */
    public static String APP_LANGUAGE = "en";
    public static boolean DO_CAMSEQ = false;

    public static ConcurrentLinkedQueue<MSGRecord> OUTGOING_Q = new ConcurrentLinkedQueue<MSGRecord>();

    /**
     * Makes startServices run once per start/stop cycle. stopService clears it.
     */
    private static boolean isMobiServiceStarted = false;

    /**
     * Starts the background services in a fixed order: MobiService, the panic button receiver,
     * SIP, one beacon scanner, the BLE button service, the location, polling and phone status
     * services, then the monitors and watchdogs. A second call returns at once until stopService
     * resets the flag.
     */
    public static void startServices(Context context){
        if (isMobiServiceStarted) {
            return;
        }
        // The flag is set before anything starts. If a start throws, later calls still skip until
        // stopService runs.
        isMobiServiceStarted = true;

        L.i("(NApplication) Starting services...");
        context.startService(new Intent(context, MobiService.class));

        VersityPanicButtonReceiver.register(context);
        // start to initialize the SIP stack
        context.startService(new Intent(context, SIPService.class));

        // The native beacon scanner takes precedence. Brinovo starts only when native scanning is
        // off, so at most one of them is started here.
        boolean isBrinovoBeaconEnabled = m_sharedPreferences.getBoolean("cbEnableBrinovo", false);
        boolean isBeaconServiceEnabled = m_sharedPreferences.getBoolean("cbEnableNativeBeaconLocation", false);
        if (isBeaconServiceEnabled) {
            startNativeBeaconScanning(context);
        } else if (isBrinovoBeaconEnabled) {
            tryStartingBrinovo(context);
        }

        // start to initialize the BLE stack
        if (m_sharedPreferences.getBoolean("cbEnableBleButtonService", false)) {
            // The BLE button service needs Bluetooth switched on and the fine location permission.
            // If either is missing, both states are logged and the service is not started. Because
            // the started flag is already set, a later startServices call does not retry until
            // stopService has run.
            if (!BluetoothUtils.isBluetoothEnabled() || !Utils.appHasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                L.e("MCALL", "Not enough permissions. BleButtonService could not be started. Location: " + Utils.appHasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) + " Bluetooth: " + BluetoothUtils.isBluetoothEnabled());
            } else if (!BleButtonService.isServiceStarted()) {
                L.v("Will start now the BleButtonService");
                context.startService(new Intent(context, BleButtonService.class));
            }
        }

		context.startService(new Intent(context, LocationService.class));
		context.startService(new Intent(context, LocationPollingService.class));
        context.startService(new Intent(context, PhoneStatusService.class));
        // These are started as singletons, not Android services. stopService does not stop them.
        DeviceMonitor.getInstance().start();
        BluetoothWatchdog.instance.start(context);
        LocationSettingsWatchdog.instance.start();
    }

	/**
	 * Starts the Android-API beacon scanner and then the beacon list owner. It reaches the owner
	 * through CONTEXT because it is static, so onCreate must have set CONTEXT.
	 */
	private static void startNativeBeaconScanning(Context context) {
        L.v("Will start now the AndroidApiBeaconService");
        context.startService(new Intent(context, AndroidApiBeaconService.class));

        CONTEXT.getBeaconListOwner().start();
    }

    private static void tryStartingBrinovo(Context context) {
        L.v("Will start now the Brinovo Service");
        context.startService(new Intent(context, BrinovoService.class));
    }

    /**
     * Beacon settings loaded from BEACONS_STORE_FILE_NAME. It is null until the first background
     * load or save finishes, is read under the read lock and is only replaced under the write
     * lock.
     */
    private FileBeaconsSerialized mBeaconsFileSerialized;

    /**
     * Stops services in roughly the order they were started. The beacon, Brinovo and BLE button
     * services are stopped only if their preference flag is still on at the time of this call. The
     * others are stopped if their instance exists.
     */
    public static void stopService(Context context){
        L.e("Stop Service");
        context.stopService(new Intent(context, MobiService.class));
        // Cleared right after MobiService is stopped, so the next startServices runs the full
        // start sequence again.
        isMobiServiceStarted = false;

        L.v("Application will Stop SIP service");
        context.stopService(new Intent(context, SIPService.class));

        if(m_sharedPreferences.getBoolean("cbEnableNativeBeaconLocation", false)) {
            // A non-null instance means the scanner service is currently running.
            final AndroidApiBeaconService androidApiBeaconService = AndroidApiBeaconService.getInstance();
            if(androidApiBeaconService != null) {
                L.v("Will Stop now the Beacon Service");
                context.stopService(new Intent(context, AndroidApiBeaconService.class));
            }
        }

        if(m_sharedPreferences.getBoolean("cbEnableBrinovo", false) &&
                BrinovoService.isServiceStarted()) {
            L.v("Will Stop now the Brinovo Service");
            context.stopService(new Intent(context, BrinovoService.class));
        }

        // stop the ble service
        if(m_sharedPreferences.getBoolean("cbEnableBleButtonService", false) &&
                BleButtonService.isServiceStarted()) {
            L.v("Will Stop now the BleButtonService");
            context.stopService(new Intent(context, BleButtonService.class));
        }

        if (LocationPollingService.getInstance() != null){
            context.stopService(new Intent(context, LocationPollingService.class));
        }

        if (LocationService.getInstance() != null){
            context.stopService(new Intent(context, LocationService.class));
        }

        if (PhoneStatusService.getInstance() != null){
            context.stopService(new Intent(context, PhoneStatusService.class));
        }
    }

    public static MSGRequestHotel HOTEL_SETTINGS = null;
    public static MiniBarStatus MINIBAR_STATUS = null;
    public static boolean PlayingCamera = false;
    /**
     * One read-write lock guards mBeaconsFileSerialized: readers can proceed together, while a
     * load or save excludes them.
     */
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private final Lock mReadSettingsLock = mReadWriteLock.readLock();
    private final Lock mWriteSettingsLock = mReadWriteLock.writeLock();

    public String[] frontCameraResolution = null;
    public String[] rearCameraResolution = null;

    private final LaunchablesOwner mLaunchablesOwner = new LaunchablesOwner();
    private final PresenceOwner mPresenceOwner = new PresenceOwner();
    private final RecordsOwner mRecordsOwner = new RecordsOwner();
    private final AttachmentsOwner mAttachmentsOwner = new AttachmentsOwner();
    private final RemoteConfigOwner mRemoteConfigOwner = new RemoteConfigOwner();
    private final BeaconListOwner mBeaconListOwner = new BeaconListOwner();
    /**
     * These owners are built with the application before onCreate runs. Some of them are also
     * init-ed in onCreate.
     */
    private final AlarmLauncher mAlarmsLauncher = new AlarmLauncher(this);
    private final ForegroundChecker mForegroundChecker = new ForegroundChecker(this);
    private final SystemNotificationManager mSystemNotificationManager = new SystemNotificationManager();
    private final PermissionsOwner mPermissionsOwner = new PermissionsOwner(this);
    private Navigation mNavigation;
    private final ArrayList<KnownBeaconModel> mKnownBeaconsList = new ArrayList<>();
    private final HashMap<String, String> mKnownBeaconHashMap = new HashMap<>();

	/**
	 * Static and set in onCreate. It is null before that, so the static getter, startServices and
	 * stopService depend on onCreate having run.
	 */
	private static SharedPreferences m_sharedPreferences;
	/**
	 * Loaded once by loadContactList. The synchronized static accessors share the class lock with
	 * it.
	 */
	private static ContactList m_sContactList = null;
	private static ArrayList<RoomStatus> m_sRoomStatus = null;
    private static CustomButtonSettings mButtonSettings;

	public static SharedPreferences getApplicationSharedPreferences(){
		return m_sharedPreferences;
	}
    public static CustomButtonSettings getApplicationButtonSettings(){
        return mButtonSettings;
    }
	
	/**
	 * Non-null after onCreate, because loadContactList falls back to an empty list.
	 */
	public static synchronized ContactList getContactList(){
        return m_sContactList;
	}
	
	public static synchronized ArrayList<RoomStatus> getRoomStatus(){
        return m_sRoomStatus;
	}
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list are seen through
	 * getRoomStatus.
	 */
	public static synchronized void setRoomStatus(ArrayList<RoomStatus> roomStatus){
		m_sRoomStatus = roomStatus;
	}
	
	//Reflect the current orientation settings
	public int orientation;

    @Override
    public void onCreate() {
        // CONTEXT and logging come first so that every later step, including static helpers, can
        // use them. super.onCreate runs last.
        NApplication.CONTEXT = this;
        NApplication.PACKAGE_NAME = getPackageName();

        initLogging();

        L.h(">>>>>> Application " + this + " onCreate started... <<<<<<");
        L.h("MobiCall 15.0.0.15008_ running on " + DeviceUtils.getDeviceName() + " with " + DeviceUtils.getDeviceHeapSizeMB() + " MB heap and Android " + Build.VERSION.RELEASE + " with screen size " + Utils.getSizeName(this));

        PRNGFixes.apply();

        // Must be set before the listener below is registered and before DefaultSettings, the file
        // loads or any service start reads it.
        NApplication.m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        startDevSharedPreferencesMonitor();

        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(this),"cbLockOrientation");
        // The default here is true, so when the preference is unset the orientation current at
        // launch is locked. This overrides the line above, which reads the same key with a default
        // of false.
        setCurrentOrientation(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cbLockOrientation", true));
        // SharedPreferences holds its listeners weakly. The static field and the application
        // instance keep both listeners reachable.
        NApplication.m_sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        FlicManager.setAppCredentials("YOUR_FLIC_APP_ID", "YOUR_FLIC_APP_SECRET", "MobiCall");
        // Called before the owners' init and the file loads below, which all go through
        // FileHandler.
        FileHandler.generateCryptoKey(this);

        mRecordsOwner.init(getFilesDir());
        mBeaconListOwner.init(this);
        mAlarmsLauncher.init(this);
        mPresenceOwner.init(this);
		
		// Makes the beacon path absolute. It must happen before loadBeaconsFile below and before
		// removeFiles or saveBeaconFile use the path.
		BEACONS_STORE_FILE_NAME = getFilesDir().getAbsolutePath() + BEACONS_STORE_FILE_NAME;
		
        //Check if language is set and initialize wrapper for new language
        Configuration config = getResources().getConfiguration();
        // A stored language wins. Otherwise the device locale's language code is used, for example
        // "de" on a German phone.
        String language = m_sharedPreferences.getString(LANGUAGE_KEY,null);
        if(language != null){
            APP_LANGUAGE = language;
            L.i("Starting with stored language: " + APP_LANGUAGE);
        }else{
            APP_LANGUAGE = config.locale.getLanguage();
            L.i("Starting with phone language: " + APP_LANGUAGE);
        }
        nvContextWrapper.wrap(getBaseContext(), new Locale(APP_LANGUAGE));

        // apply default settings
        DefaultSettings.apply(NApplication.getApplicationSharedPreferences());

        // true forces a load even if data exists. The load runs on its own thread, so
        // mBeaconsFileSerialized may still be null when onCreate returns.
        loadBeaconsFile(true);
        mButtonSettings = new CustomButtonSettings();
        // Runs synchronously on the calling thread, unlike the beacon load.
        loadContactList();

        // Firebase
        FirebaseApp.initializeApp(this);

        L.h(">>>>>> Application " + this + " onCreate complete! <<<<<<");
        super.onCreate();
    }
	
	/**
	 * Loads only once; later calls return at once. If FileHandler returns null, an empty list is
	 * used instead. init is called in both cases.
	 */
	private static synchronized void loadContactList(){
        if (m_sContactList != null) {
            return;
        }
        m_sContactList = (ContactList) FileHandler.loadData(ContactList.CONTACT_FILE_NAME);
        if (m_sContactList == null){
            m_sContactList = new ContactList();
        }
        m_sContactList.init();
	}

    private void startDevSharedPreferencesMonitor() {
        m_sharedPreferences.registerOnSharedPreferenceChangeListener(devMonitoringSharedPrefsListener);
    }

    public FileSerialized getRecordsData(){
        return mRecordsOwner.getRecordsData();
    }

    /**
     * Blocks only while a load or save holds the write lock. It returns null if no load or save
     * has finished yet.
     */
    public FileBeaconsSerialized getBeaconSerializedFile() {
        mReadSettingsLock.lock();
        try{
            return mBeaconsFileSerialized;
        }finally {
            mReadSettingsLock.unlock();
        }
    }

    /**
     * With false, returns at once when data is already in memory. Otherwise it starts a thread
     * that reads the file, or writes defaults when nothing could be read.
     */
    public void loadBeaconsFile(boolean loadFromStorage) {
        if(mBeaconsFileSerialized != null && !loadFromStorage){
            return;
        }

        new Thread(() -> {
            // tryLock drops this load when another load or save holds the write lock, rather than
            // queueing behind it.
            if (!mWriteSettingsLock.tryLock()) {
                return;
            }
            try {

                FileBeaconsSerialized loadedData =  null;
                try {
                    loadedData = (FileBeaconsSerialized) FileHandler.loadData(BEACONS_STORE_FILE_NAME);
                }catch (Exception e){
                    L.e("MCALL", "UNABLE TO LOAD BEACONS SETTINGS FILE: " + BEACONS_STORE_FILE_NAME, e);
                }

                // On success the new object replaces the old one and a broadcast tells listeners
                // to resync. When loadData fails or returns null (for example on first start with
                // no file), the in-memory object is kept, or an empty one is created, and it is
                // written back so the file exists next time.
                if(loadedData != null){
                    mBeaconsFileSerialized = loadedData;
                    Utils.broadCastAction("at.newvoice.mobicall.INTENT_ACTION_SYNC_RECORDS_WATCH");
                }else {
                    try {
                        if (mBeaconsFileSerialized == null) {
                            mBeaconsFileSerialized = new FileBeaconsSerialized();
                        }
                        FileHandler.saveData(BEACONS_STORE_FILE_NAME, mBeaconsFileSerialized);
                    } catch (Exception e) {
                        L.w("couldn't save settings to sd card");
                        L.e(e);
                    }
                }
            } finally {
                mWriteSettingsLock.unlock();
            }
        }).start();
    }

    /**
     * Deletes only the stored files: records, contacts, legacy presence and beacons. Objects
     * already in memory are left as they are.
     */
    public void removeFiles() {
        mRecordsOwner.removeFiles();
        FileUtils.deleteFile(ContactList.CONTACT_FILE_NAME);
        FileUtils.deleteFile(PresenceOwner.LEGACY_STORAGE_PATH);
        FileUtils.deleteFile(BEACONS_STORE_FILE_NAME);
    }

    public void saveFiles() {
        mRecordsOwner.saveData();
    }

    /**
     * Unlike loadBeaconsFile, this waits for the write lock with lock(), so a save is never
     * dropped. It creates an empty object first if nothing was loaded.
     */
    public void saveBeaconFile(){
        new Thread(() -> {
            mWriteSettingsLock.lock();
            try {
                if (mBeaconsFileSerialized == null) {
                    mBeaconsFileSerialized = new FileBeaconsSerialized();
                }
                FileHandler.saveData(BEACONS_STORE_FILE_NAME, mBeaconsFileSerialized);
            } catch (Exception e) {
                L.e("MCALL", "Couldn't save beacons settings to sd card", e);
            } finally {
                mWriteSettingsLock.unlock();
            }
        }).start();
    }

	public Vector<MSGRecord> getAllActiveUnreadAlarms(){
        return mRecordsOwner.getAllActiveUnreadAlarms();
	}

    /**
     * Only three keys are handled; all others are ignored. The orientation default here is false,
     * unlike the true used in onCreate. The language falls back to "en" if the key is removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (TextUtils.equals(key, "cbLockOrientation")) {
            setCurrentOrientation(prefs.getBoolean(key,false));
        }
        if (TextUtils.equals(key, "cbEnableNativeBeaconLocation")) {
            // The broadcast lets the Bluetooth icon redraw after native scanning is switched on or
            // off.
            Utils.broadCastAction("ACTION_UPDATE_BLUETOOTH_ICON");
        }
        if (TextUtils.equals(key, LANGUAGE_KEY)) {
            APP_LANGUAGE = prefs.getString(key, "en");
        }
    }

    /**
     * Example: with the lock on while the device is in landscape, the result is
     * SCREEN_ORIENTATION_LANDSCAPE. Any other configuration, including undefined, gives portrait.
     * With the lock off, the result is SCREEN_ORIENTATION_SENSOR.
     */
    private void setCurrentOrientation(boolean lockOrientation) {
        // If the user wants to lock the screen orientation we don't want to switch between portrait and landscape.
        // The orientation the app currently has is taken as the locked one.
        if (lockOrientation) {
            orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
    }

    private void initLogging(){
        // init runs before start, and onCreate calls this before anything else logs.
        L.init(this);
        L.start();
    }
	
	public MSGRecord getRecordByNotificationID(int notificationId) {
        return mRecordsOwner.getRecordByNotificationID(notificationId);
	}

    public int getIndexNotificationID(int notificationId) {
        return mRecordsOwner.getIndexNotificationID(notificationId);
    }

    public int getIndexOfEscalationByNotificationID(MSGRecord record) {
        return mRecordsOwner.getIndexOfEscalationByNotificationID(record);
    }
	
	public MSGRecord getLatestEscalationByJobID(String searchedID){
        return mRecordsOwner.getLatestEscalationByJobID(searchedID);
	}
	
	public MSGRecord getOpenTaskByNotificationID(int notificationID) {
        // The status passed to the owner comes from the "openTaskStatus" preference, defaulting to
        // 1 when unset.
        return mRecordsOwner.getOpenTaskByNotificationID(notificationID, m_sharedPreferences.getInt("openTaskStatus", 1));
	}
	
	public int getOpenTaskIndexNotificationID(int searchedNotificationID) {
        return mRecordsOwner.getOpenTaskIndexNotificationID(searchedNotificationID, m_sharedPreferences.getInt("openTaskStatus", 1));
	}
	
	public static boolean isMobiServiceStarted(){
		return isMobiServiceStarted;
	}

    @Override
    public void onLowMemory() {
        L.w("ON LOW MEMORY!");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
		L.w("ON TRIM MEMORY!");
		super.onTrimMemory(level);
	}

    public MSGLaunchables getLaunchables() {
        return mLaunchablesOwner.getLaunchables();
    }

    public LaunchablesOwner getLaunchablesOwner() {
        return mLaunchablesOwner;
    }

    public AttachmentsOwner getAttachmentsOwner() {
        return mAttachmentsOwner;
    }

    public RecordsOwner getRecordsOwner() {
        return mRecordsOwner;
    }
    public RemoteConfigOwner getRemoteConfigOwner() {
        return mRemoteConfigOwner;
    }
    public BeaconListOwner getBeaconListOwner() {
        return mBeaconListOwner;
    }

    public PresenceOwner getPresenceOwner() {
        return mPresenceOwner;
    }

    public AlarmLauncher getAlarmsLauncher() {
        return mAlarmsLauncher;
    }

    public PermissionsOwner getPermissionsOwner() {
        return mPermissionsOwner;
    }

    public SystemNotificationManager getSystemNotificationManager() {
        return mSystemNotificationManager;
    }

    public ForegroundChecker getForegroundChecker() {
        return mForegroundChecker;
    }

    /**
     * The position from the older AltBeacon service's scans; created on first use.
     */
    public synchronized Navigation getNavigation() {
        // synchronized, so concurrent first calls share one instance instead of each creating its
        // own.
        if (mNavigation == null) {
            mNavigation = new Navigation();
        }
        return mNavigation;
    }

    /**
     * Returns the live list, not a copy. Callers change it without any locking from this class.
     */
    public ArrayList<KnownBeaconModel> getKnownBeaconsList() {
        return mKnownBeaconsList;
    }

    /**
     * Room pairs ("roomA-roomB") to the location between them.
     */
    public HashMap<String, String> getKnownBeaconHashMap() {
        // Also the live map, shared by all callers without locking.
        return mKnownBeaconHashMap;
    }
}
