/*
 * Runs a background Android service that scans for Bluetooth beacons with the AltBeacon library
 * and keeps a list of the beacons seen in the latest scan. onCreate reads the settings, picks the
 * RSSI filter, scan timing and parsers, starts foreground-service scanning and binds, after which
 * the library calls onBeaconServiceConnect to register the ranging and monitoring callbacks. Each
 * ranging callback rebuilds mBeacons from the scan through handleBeaconInRange and, when enabled,
 * records the scan in a shared history. It then runs the list through the chosen processor, sorts
 * it and passes it to navigation, the listener and the position history. Settings changes re-apply
 * scan options or the region and clear the list, and cleanup undoes what onCreate and the connect
 * callback set up.
 */
package ch.newvoice.mobicall.beacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.StringRes;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.ui.records.RecordsActivity;
import at.newvoice.mobicall.beacon.format.NVBeacon;
import at.newvoice.mobicall.beacon.format.NVEddystoneBeacon;
import at.newvoice.mobicall.beacon.format.NVLintechBeacon;
import at.newvoice.mobicall.beacon.format.NViBeacon;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.beacon.filter.KalmanRssiFilter;
import ch.newvoice.mobicall.beacon.processors.BeaconProcessor;
import ch.newvoice.mobicall.beacon.processors.BeaconRealTimeProcessor;
import ch.newvoice.mobicall.beacon.processors.BeaconTimedWindowProcessor;
import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.BeaconHistory;
import ch.newvoice.mobicall.util.StepCounter;
import ch.newvoice.mobicall.util.BlukiiUtils;
import ch.newvoice.mobicall.util.NotificationUtils;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.ArmaRssiFilter;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;

public class BeaconService extends Service implements BeaconConsumer, SharedPreferences.OnSharedPreferenceChangeListener, StepCounter.IWalkingStatusListener
{
    public static final  String NV_NEW_BEACON_MEASUREMENTS_AVAILABLE   = "NV_NEW_BEACON_MEASUREMENTS_AVAILABLE";
    /**
     * Shared across the app: the ranging callback appends one entry per recorded scan, and this
     * class only ever appends to it.
     */
    public static        ArrayList<BeaconMeasureHistoryModel>mMeasurementScanHistories = new ArrayList<>();
    private static final int                                 WAKE_LOCK_NOTIFICATION_ID = 9007;
    /**
     * Set to this service in onCreate; the ranging callback and getNearestBeacon lock on it.
     */
    private static       BeaconService                       INSTANCE                  = null;
    /**
     * Scan length in milliseconds, used for both background and foreground scanning.
     */
    private static       long                                NV_BACKGROUND_SCAN_PERIOD;
    private static       String[]                            NV_SETTING_RSSI_FILTER_OPTIONS;
    private final        String                              BEACON_SERVICE_NOTIFICATION_CHANNEL_ID   = "beacon_notifications";
    private final        String                              BEACON_SERVICE_NOTIFICATION_CHANNEL_NAME = "Beacon Notifications";
    private static final String                              NV_BEACON_REGION                         = "NV_BEACON_REGION";
    private static final int                                 NV_BEACON_STRATEGY_REALTIME              = 0;
    private static final int                                 NV_BEACON_STRATEGY_TIMED_MEDIAN          = 1;
    private static       boolean                             isServiceStarted                         = false;
    private              StepCounter                         mStepCounter;
    private              BluetoothAdapter                    mBluetoothAdapter                        = null;
    private              BeaconManager                       mBeaconManager                           = null;
    private              BeaconListener                      mBeaconListener                          = null;
    private              ArrayList<NVBeacon>                 mBeacons                                 = new ArrayList<>();
    private              SharedPreferences                   mSharedPreferences                       = null;
    private              NotificationManager                 mNotificationManager                     = null;
    /**
     * Each createNotification call adds one before posting, so the first id used is 2001.
     */
    private              int                                 mNotyId                                  = 2000;
    private              Notification                        mWakeLockNotification;
    /**
     * True when Bluetooth was already on at startup; cleanup turns Bluetooth off again only when
     * this is false.
     */
    private              boolean                             mBluetoothEnabled                        = false;
    private              SensorManager                       mSensorManager;
    private              BeaconProcessor                     mProcessor;
    private              int                                 mStrategy;
    private              Identifier                          mMajorFilter                             = null;
    private              Identifier                          mMinorFilter                             = null;
    private              Identifier                          mIDFilter                                = null;
    private              NApplication                        mApplication;
    /**
     * Makes cleanup run at most once, whether it is called directly or from onDestroy.
     */
    private              boolean                             mCleanUPDone                             = false;
    private              BeaconHistory                       mBeaconHistory                           = new BeaconHistory();
    /**
     * Time between scans in milliseconds; it comes from the poll interval when position polling is
     * on, otherwise from the scan interval setting.
     */
    private              long                                mBackgroundScanInterval                  = 0;
    private              boolean                             mSendBeaconLocation;

    private Region mRegion                     = null;
    private BackgroundPowerSaver mBackgroundPowerSaver;

    public BeaconService()
    {
        super();
    }

    public static BeaconService getInstance()
    {
        return INSTANCE;
    }

    public static boolean isServiceStarted()
    {
        return isServiceStarted;
    }

    public void setBeaconListener(BeaconListener listener)
    {
        mBeaconListener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // The ranging callback uses mApplication for navigation, so it depends on this being set
        // by a start command.
        mApplication = ((NApplication) getApplication());

        Log.i("LOC", "Beacon Received start id " + startId + ": " + intent);
        /* We want this service to continue running until it is explicitly
         * stopped, so return sticky.
         */
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The flag and INSTANCE are set first, so callers and handleBeaconInRange see the service
        // as running from here on.
        isServiceStarted = true;
        INSTANCE = this;
        mSharedPreferences = NApplication.getApplicationSharedPreferences();
        mMajorFilter = createFromString(mSharedPreferences.getString("beaconMajorFilter", null));
        mMinorFilter = createFromString(mSharedPreferences.getString("beaconMinorFilter", null));
        mIDFilter = createFromString(mSharedPreferences.getString("beaconIDFilter", null));
        // An empty or missing filter setting gives a null identifier, which the Region treats as
        // matching any value.
        mRegion = new Region(NV_BEACON_REGION, mIDFilter, mMajorFilter, mMinorFilter);

        /* Get RSSI filter options list from string-array resource */
        NV_SETTING_RSSI_FILTER_OPTIONS = getResources().getStringArray(R.array.settings_rssi_filter_values);

        /* set the current rssi filter option from SharedPreferences */
        setRSSIFilter(mSharedPreferences.getString("settings_rssiFilter", NV_SETTING_RSSI_FILTER_OPTIONS[0]));

        /* Handle background scan interval, if enabled */
        if (mSharedPreferences.getBoolean("cbPollPosition", false))
        {
            // The setting is in seconds: the default "30" gives 30 * 1000 = 30000 ms between
            // scans.
            mBackgroundScanInterval = Long.parseLong(mSharedPreferences.getString("uiPollPositionInterval", "30")) * 1000L;
        }

        // setStrategy below writes its key back to the preferences; that key falls into the
        // listener's default case, so nothing is cleared.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        setStrategy(mSharedPreferences.getInt("setting_NV_Beacon_Strategy", NV_BEACON_STRATEGY_REALTIME));
        mBackgroundPowerSaver = new BackgroundPowerSaver(this);

        // Get the default Bluetooth adapter and switch Bluetooth on if it is off.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The flag records the state before enabling, not after, so cleanup knows whether this
        // service turned Bluetooth on.
        if(!mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.enable();
            mBluetoothEnabled = false;
        }
        else
        {
            mBluetoothEnabled = true;
        }

        mBeaconManager = BeaconManager.getInstanceForApplication(this);

        NV_BACKGROUND_SCAN_PERIOD = mSharedPreferences.getInt("seekBeaconScanPeriod", 1100);
        mBeaconManager.setBackgroundScanPeriod(NV_BACKGROUND_SCAN_PERIOD);
        mBeaconManager.setForegroundScanPeriod(NV_BACKGROUND_SCAN_PERIOD);
        // With position polling on, the poll interval read above stays the between-scan period.
        if (!mSharedPreferences.getBoolean("cbPollPosition", false))
        {
            mBackgroundScanInterval = mSharedPreferences.getInt("seekBeaconScanInterval", 500);
        }
        // Both modes get the same timing, so switching between background and foreground mode does
        // not change how often scans run.
        mBeaconManager.setBackgroundBetweenScanPeriod(mBackgroundScanInterval);
        mBeaconManager.setForegroundBetweenScanPeriod(mBackgroundScanInterval);
        Log.d("LOC", "Background between scan period set to " + mBackgroundScanInterval + " milliseconds");

        createBeaconParsers();

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before setWakeLockNoty builds a notification on that channel on
        // API 26 and above.
        if (Build.VERSION.SDK_INT >= 26)
        {
            // low importance channel without badge
            NotificationChannel channel = new NotificationChannel(BEACON_SERVICE_NOTIFICATION_CHANNEL_ID, BEACON_SERVICE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        setWakeLockNoty(getString(R.string.app_name), getString(R.string.beacon_altbeacon_localization), at.newvoice.mobicall.R.drawable.location_brinovo);

        // Scan in a foreground service using the wake lock notification.
        mBeaconManager.enableForegroundServiceScanning(mWakeLockNotification, WAKE_LOCK_NOTIFICATION_ID);

        // Turning off scheduled scan jobs keeps scanning inside this service instead of in
        // separate jobs.
        mBeaconManager.setEnableScheduledScanJobs(false);

        mBeaconManager.setBackgroundMode(true);
        // Binding makes the library call onBeaconServiceConnect once it is ready, and that is
        // where the notifiers get registered.
        mBeaconManager.bind(this);
    }

    /**
     * Builds the persistent notification that opens BrinovoActivity when tapped, and posts it only
     * once the notification manager is available; onCreate sets the manager before calling this.
     */
    public void setWakeLockNoty(String title, String text, int iconId)
    {
        Intent noty_intent = new Intent(BeaconService.this, BrinovoActivity.class);
        PendingIntent pi = PendingIntent.getActivity(BeaconService.this, 0, noty_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mWakeLockNotification = NotificationUtils.notificationLatestEventInfo(iconId, title, text, System.currentTimeMillis(), pi, BeaconService.this,BEACON_SERVICE_NOTIFICATION_CHANNEL_ID);
        if (mNotificationManager != null) {
            mNotificationManager.notify(WAKE_LOCK_NOTIFICATION_ID, mWakeLockNotification);
        }
    }

    /**
     * Adds one parser per enabled format; only iBeacon is on when the setting is absent, so with
     * default preferences only iBeacon frames are parsed.
     */
    private void createBeaconParsers()
    {
        // AltBeacon parser
        if(mSharedPreferences.getBoolean("cbEnableAltbeacon", false))
        {
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=ff03,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        }

        // iBeacon parser
        if(mSharedPreferences.getBoolean("cbEnableiBeacon", true))
        {
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        }

        // enable Eddystone Google parsers
        if(mSharedPreferences.getBoolean("cbEnableEddystone", false))
        {
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_UID_LAYOUT));
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_TLM_LAYOUT));
        }

        if(mSharedPreferences.getBoolean("cbEnableEddystoneURL", false))
        {
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_URL_LAYOUT));
        }
    }

    /**
     * Reverses onCreate and onBeaconServiceConnect: unbinds and drops the notifiers, removes
     * notifications, stops listening to settings, and restores Bluetooth to its starting state. It
     * is public so it can run before the service is destroyed; the flag makes later calls return
     * at once.
     */
    public void cleanup()
    {
        if(mCleanUPDone) return;

        if(mBeaconManager != null)
        {
            mBeaconManager.unbind(this);
            mBeaconManager.removeAllMonitorNotifiers();
            mBeaconManager.removeAllRangeNotifiers();

            mBeaconManager.disableForegroundServiceScanning();
        }

        mNotificationManager.cancelAll();

        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        if(!mBluetoothEnabled) mBluetoothAdapter.disable();

        // mSensorManager is only set in onBeaconServiceConnect, so the step counter is
        // unregistered only if the library has connected.
        if(mSensorManager != null)
        {
            mStepCounter.setWalkingStatusListener(null);
            mSensorManager.unregisterListener(mStepCounter);
        }

        mCleanUPDone = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isServiceStarted = false;

        Log.d("LOC", "Beacon service stopped");

        // The list is cleared before cleanup, so a listener cannot read old beacons once the
        // service is gone.
        mBeacons.clear();
        cleanup();
        // This still removes the wake lock notification when cleanup already ran earlier and
        // returned at once.
        if (mNotificationManager != null)
            mNotificationManager.cancel(WAKE_LOCK_NOTIFICATION_ID);
        stopForeground(true);
    }

    /**
     * Matches on Bluetooth address and, because the loop does not stop, returns the last matching
     * index, or -1 if there is no match or the list is null.
     */
    private int doesBeaconExistOnTheList(ArrayList<NVBeacon> beaconArray, NVBeacon beacon)
    {
        int objIndex = -1;
        if(beaconArray != null)
        {
            for(int j = 0; j < beaconArray.size(); j++)
            {
                if(beacon.getBluetoothAddress().equals(beaconArray.get(j).getBluetoothAddress()))
                {
                    objIndex = j;
                }
            }
        }
        return objIndex;
    }

    private String generateRandomBeaconColor()
    {
        Random rand = new Random();
        // 256*256*256 = 16777216 possible values, shown as six hex digits: for example n = 255
        // gives "#0000ff".
        int n = rand.nextInt(256*256*256);
        String  colorCode = String.format("#%06x", n);
        return colorCode;
    }


    /**
     * Called by the library after bind. It creates the step counter, then registers the ranging
     * callback before ranging starts and the monitoring callback before monitoring starts. A
     * RemoteException from either start is logged and the rest of the setup still runs.
     */
    @Override
    public void onBeaconServiceConnect()
    {
        Log.i("LOC", "Beacon service connected!");
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mStepCounter = new StepCounter(mSensorManager, getPackageManager());
        mStepCounter.setWalkingStatusListener(this);

        mBeaconManager.addRangeNotifier(new RangeNotifier(){
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region){
                // INSTANCE is this service, so this is the same lock that getBeacons,
                // getScanBeaconsHistories and createNotification use.
                synchronized (INSTANCE){
                    int size = beacons.size();
                    if (FloorBeaconActivity.singleScan) FloorBeaconActivity.currentScanCounter++;
                    // A copy of the previous scan's beacons, so handleBeaconInRange can carry each
                    // beacon's colour over while mBeacons is rebuilt from scratch.
                    ArrayList<NVBeacon> list = new ArrayList<>();
                    for(int i=0;i<mBeacons.size();i++){
                        list.add(i, mBeacons.get(i));
                    }
                    mBeacons.clear();
                    for (Beacon beacon : beacons)
                    {
                        handleBeaconInRange(list, beacon);
                    }

                    if(mBeacons.size() >= 0) {
                        ArrayList<NVBeacon> measureBeaconList = new ArrayList<>();
                        for (int i = 0; i < mBeacons.size(); i++) {
                            measureBeaconList.add(i, mBeacons.get(i));
                        }

                        // Read on every scan, so a settings change takes effect at the next
                        // callback without a listener case.
                        mSendBeaconLocation = mSharedPreferences.getBoolean("cbSendBeaconPositionOnPoll", false);

                        /** Record the scan when sending positions or measuring */
                        if (mSendBeaconLocation || FloorBeaconActivity.sendBeaconMeasurements || FloorBeaconActivity.singleScan) {
                            ArrayList<at.newvoice.mobicall.beacon.Beacon> measured = new ArrayList<>();
                            for (NVBeacon nvBeacon : measureBeaconList) {
                                // Each entry holds a single RSSI value taken from the unprocessed
                                // list, stamped with the current time.
                                at.newvoice.mobicall.beacon.Beacon b = new at.newvoice.mobicall.beacon.Beacon(nvBeacon.getBluetoothAddress(), System.currentTimeMillis());
                                b.manufacturerCode = nvBeacon.getManufacturer();
                                b.name = nvBeacon.getBluetoothName();
                                b.txPower = nvBeacon.getTxPower();
                                b.addRssiMeasurement(nvBeacon.getRssi());
                                measured.add(b);
                            }
                            mMeasurementScanHistories.add(new BeaconMeasureHistoryModel(System.currentTimeMillis(), measured, FloorBeaconActivity.measurementPosition));
                        }
                    }
                    if (FloorBeaconActivity.singleScan) {
                        if (FloorBeaconActivity.isScanningCountFinished()) {
                            Utils.broadCastAction("SEND_SINGLE_BEACON_SCAN");
                            Utils.broadCastAction(NV_NEW_BEACON_MEASUREMENTS_AVAILABLE);
                        }

                    }
                    // Processing happens after the measurement copy above, so recorded scans hold
                    // raw values and not the processor's output.
                    mBeacons = mProcessor.processBeaconList(mBeacons);
                    Collections.sort(mBeacons);

                    // size counts the library's raw beacons, so navigation is skipped for empty
                    // scans even when the processor returns beacons.
                    if (size > 0){
                        mApplication.getNavigation().onNewBeacons(mBeacons);
                    }

                    if(mBeaconListener != null) mBeaconListener.onBeaconInformationChanged(mBeacons);

                    // The first beacon after sorting counts as the nearest one; the position
                    // history records only its address.
                    NVBeacon nBeacon = getNearestBeacon();
                    if(nBeacon != null)
                    {
                        mBeaconHistory.addNewBeaconLocation(nBeacon.getBluetoothAddress());
                    }
                }
            }

        });
        try
        {
            mBeaconManager.startRangingBeaconsInRegion(mRegion);
        }
        catch (RemoteException e)
        {
            Log.e("LOC", "Exception on when started ranging beacons in region " + e);
            e.printStackTrace(Log.out);
        }
        mBeaconManager.addMonitorNotifier(new MonitorNotifier()
        {
            @Override
            public void didEnterRegion(Region region)
            {
                Log.i("LOC", "I just saw an beacon for the first time!");
            }

            @Override
            public void didExitRegion(Region region)
            {
                Log.i("LOC", "I no longer see an beacon");
                // On leaving the region the list is emptied and the listener is told, so the
                // display clears without waiting for a ranging callback.
                mBeacons.clear();
                if(mBeaconListener != null) mBeaconListener.onBeaconInformationChanged(mBeacons);
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region)
            {
                Log.i("LOC", "I have just switched from seeing/not seeing beacons: " + state);
                mBeacons.clear();
            }
        });

        try
        {
            mBeaconManager.startMonitoringBeaconsInRegion(mRegion);
        }
        catch (RemoteException e)
        {
            Log.e("LOC", "Exception on when started monitoring beacons in region " + e);
            e.printStackTrace(Log.out);
        }
    }

    /**
     * Maps the setting to one of the library's static RSSI filter classes by comparing it with
     * entries 0 to 2 of the resource array. An unknown value is logged and leaves the filter class
     * unchanged.
     */
    private void setRSSIFilter(String selectedRssiFilterSetting)
    {
        if(selectedRssiFilterSetting.equals(NV_SETTING_RSSI_FILTER_OPTIONS[0]))
        {
            BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
            // The setting is in seconds; the default 10 gives 10 * 1000 = 10000 ms.
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(mSharedPreferences.getInt("seekRunningAverageTime", 10) * 1000L);
        }
        else if(selectedRssiFilterSetting.equals(NV_SETTING_RSSI_FILTER_OPTIONS[1]))
        {
            BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);
        }
        else if(selectedRssiFilterSetting.equals(NV_SETTING_RSSI_FILTER_OPTIONS[2]))
        {
            BeaconManager.setRssiFilterImplClass(KalmanRssiFilter.class);
        }
        else
        {
            Log.e("LOC", "Unknown RSSI filter: " + selectedRssiFilterSetting);
            return;
        }
        Log.d("LOC", "Using RSSI filter (" + selectedRssiFilterSetting + ") in class: " + BeaconManager.getRssiFilterImplClass());
    }

    /**
     * Stops monitoring and ranging on the old region before starting both on the new one. If a
     * stop call throws, mRegion keeps its old value; if a start call throws, mRegion already holds
     * the new region.
     */
    private void setNewRegion(Region newRegion)
    {
        try
        {
            mBeaconManager.stopMonitoringBeaconsInRegion(mRegion);
            mBeaconManager.stopRangingBeaconsInRegion(mRegion);

            mRegion = newRegion;
            mBeaconManager.startRangingBeaconsInRegion(mRegion);
            mBeaconManager.startMonitoringBeaconsInRegion(mRegion);
        }
        catch (RemoteException e)
        {
            Log.e("LOC", "Could not set new Region");
            e.printStackTrace();
            e.printStackTrace(Log.out);
        }
    }

    /**
     * Turns one library beacon into the matching NVBeacon subclass and, if one was made, appends
     * it to mBeacons. Eddystone URL frames are only logged and never added, and unknown
     * manufacturers are logged and skipped.
     */
    private void handleBeaconInRange(ArrayList<NVBeacon> beaconArray, Beacon beacon)
    {
        NVBeacon nvBeacon = null;

        // manufacturer codes: 76 = iBeacon, 65194 = Eddystone (0xFEAA), 324 = Lintech
        switch(beacon.getManufacturer())
        {
            case 76:
            {
                nvBeacon = new NViBeacon(beacon);
                break;
            }

            case 65194:
            {
                // type code 16 (0x10) is an Eddystone URL frame
                if(beacon.getBeaconTypeCode() == 16)
                {
                    String url = UrlBeaconUrlCompressor.uncompress(beacon.getId1().toByteArray());
                    Log.d("LOC", "I see a beacon transmitting a url: " +
                            url + " approximately " + beacon.getDistance() + " meters away.");
                }
                else
                {
                    NVEddystoneBeacon nvEddystoneBeacon = new NVEddystoneBeacon(beacon);
                    if(nvEddystoneBeacon.hasTelemetryData())
                    {
                        // The telemetry voltage is stored as a whole number of millivolts.
                        nvEddystoneBeacon.setBatteryVoltage((int) nvEddystoneBeacon.getBatteryMilliVolts());
                    }
                    nvBeacon = nvEddystoneBeacon;
                }
                break;
            }

            case 324:
            {
                nvBeacon = new NVLintechBeacon(beacon);
                break;
            }

            default:
            {
                Log.e("LOC", "Unknown beacon manufacturer " + Integer.toHexString(beacon.getManufacturer()));
                break;
            }
        }

        // Once onDestroy has cleared the flag, late callbacks add nothing.
        if(isServiceStarted && nvBeacon != null)
        {
            String beaconName = nvBeacon.getBluetoothName();
            if(beaconName != null)
            {
                // Read the battery status from Blukii beacon names
                int batteryPercentage = BlukiiUtils.getBatteryPercentageForBlukiiBeacon(beaconName);
                // -1 means the name holds no battery value, so the percentage is left as it was.
                if(batteryPercentage != -1)
                    nvBeacon.setBatteryPercentage(batteryPercentage);
            }

            int objIndex = doesBeaconExistOnTheList(beaconArray, nvBeacon);
            if(objIndex > (-1))
            {
                // A beacon seen in the previous scan keeps its colour; a new one gets a random
                // colour.
                nvBeacon.setBeaconColor(beaconArray.get(objIndex).getBeaconColor());
                mBeacons.add(nvBeacon);
            }
            else
            {
                nvBeacon.setBeaconColor(generateRandomBeaconColor());
                mBeacons.add(nvBeacon);
            }
        }
    }

    /**
     * Returns null when the list is empty; otherwise it returns the first entry of the list that
     * the ranging callback last sorted.
     */
    public NVBeacon getNearestBeacon()
    {
        synchronized (INSTANCE){
            if(mBeacons.isEmpty()) return null;
            return mBeacons.get(0);
        }
    }

    public String getHistory()
    {
        return mBeaconHistory.toString();
    }

    public String[] getPositionHistory()
    {
        return mBeaconHistory.getPositionHistory();
    }

    /**
     * Resolves the string resources and passes the text to the String overload.
     */
    private void createNotification(@StringRes int contentTitle, @StringRes int contentText){
        createNotification(getString(contentTitle), getString(contentText));
    }

    private synchronized void createNotification(String contentTitle, String contentText)
    {

        // Every notification already shown is cancelled first, so each call leaves only the new
        // notification visible.
        mNotificationManager.cancelAll();
        Intent intent = new Intent(this, RecordsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 means every call reuses the same pending intent
        // and replaces its extras.
        PendingIntent pi = PendingIntent.getActivity(NApplication.CONTEXT.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = NotificationUtils.notificationLatestEventInfo(at.newvoice.mobicall.R.drawable.readmore, contentTitle,
                contentText, System.currentTimeMillis(), pi, this,BEACON_SERVICE_NOTIFICATION_CHANNEL_ID);

        // Every notification gets a new id, so posts never replace one another.
        mNotyId=mNotyId+1;
        mNotificationManager.notify(mNotyId, notification);
        Log.d("LOC", "Create noty (" + contentTitle + "): " + contentText);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Each handled key re-applies its setting and then falls through to the clear below, so
        // the next scan starts an empty list. Unrelated keys, including the strategy key that
        // setStrategy writes, return early and keep the list.
        switch(key)
        {
            case "settings_rssiFilter":
            {
                setRSSIFilter(sharedPreferences.getString(key, NV_SETTING_RSSI_FILTER_OPTIONS[0]));
                break;
            }

            case "seekBeaconScanPeriod":
            {
                NV_BACKGROUND_SCAN_PERIOD = sharedPreferences.getInt(key, 1100);
                mBeaconManager.setBackgroundScanPeriod(NV_BACKGROUND_SCAN_PERIOD);
                mBeaconManager.setForegroundScanPeriod(NV_BACKGROUND_SCAN_PERIOD);
                try
                {
                    // Pushes the new periods to scanning that is already running; a failure is
                    // only printed.
                    mBeaconManager.updateScanPeriods();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                break;
            }
            case "seekBeaconScanInterval":
            {
                mBackgroundScanInterval = sharedPreferences.getInt(key, 500);
                mBeaconManager.setBackgroundBetweenScanPeriod(mBackgroundScanInterval);
                mBeaconManager.setForegroundBetweenScanPeriod(mBackgroundScanInterval);
                try
                {
                    mBeaconManager.updateScanPeriods();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                break;
            }

            case "beaconIDFilter":
            {
                // The region is rebuilt from all three current filters, so changing one filter
                // keeps the other two.
                mIDFilter = createFromString(sharedPreferences.getString(key, null));
                setNewRegion(new Region(NV_BEACON_REGION, mIDFilter, mMajorFilter, mMinorFilter));
                break;
            }

            case "beaconMajorFilter":
            {
                mMajorFilter = createFromString(sharedPreferences.getString(key, null));
                setNewRegion(new Region(NV_BEACON_REGION, mIDFilter, mMajorFilter, mMinorFilter));
                break;
            }

            case "beaconMinorFilter":
            {
                mMinorFilter = createFromString(sharedPreferences.getString(key, null));
                setNewRegion(new Region(NV_BEACON_REGION, mIDFilter, mMajorFilter, mMinorFilter));
                break;
            }

            case "seekRunningAverageTime":
            {
                RunningAverageRssiFilter.setSampleExpirationMilliseconds(mSharedPreferences.getInt(key, 10) * 1000L);
                break;
            }

            default:
            {
                return;
            }
        }
        mBeacons.clear();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Returns the live list object, not a copy. The ranging callback replaces mBeacons with the
     * processor's result on each scan, so a reference kept by a caller can go stale.
     */
    public synchronized ArrayList<NVBeacon> getBeacons()
    {
        return mBeacons;
    }

    /**
     * Returns the shared static list itself, which keeps growing while recording is on.
     */
    public synchronized ArrayList<BeaconMeasureHistoryModel> getScanBeaconsHistories()
    {
        return mMeasurementScanHistories;
    }

    public int getStrategy()
    {
        return mStrategy;
    }

    /***
     * Sets the strategy of beacon handling
     * @param strategy the strategy type
     */
    public void setStrategy(final int strategy)
    {
        // Any value other than the two known strategies leaves mProcessor as it was but is still
        // stored and saved.
        mStrategy = strategy;
        switch (mStrategy)
        {
            case NV_BEACON_STRATEGY_REALTIME:
            {
                mProcessor = new BeaconRealTimeProcessor();
                Log.d("LOC", "Beacon strategy set to real time");
                break;
            }
            case NV_BEACON_STRATEGY_TIMED_MEDIAN:
            {
                mProcessor = new BeaconTimedWindowProcessor();
                Log.d("LOC", "Beacon strategy set to timed median");
                break;
            }
        }
        // The saved value is read back in the next onCreate; this write requires
        // mSharedPreferences to be set already.
        mSharedPreferences.edit().putInt("setting_NV_Beacon_Strategy", mStrategy).apply();
    }

    /**
     * Null or empty input gives null, which a Region treats as a wildcard; anything else is parsed
     * by Identifier.parse and fails there if it cannot be parsed.
     */
    public Identifier createFromString(String value) {
        if (value == null || value.isEmpty())
            return null;
        return Identifier.parse(value);
    }

    @Override
    public void onWalkingStatusChanged(StepCounter.WalkingStatus status)
    {
        // Only logs and forwards the status; the service does not change how it scans.
        Log.d("LOC", "TODO: Walking status changed to " + status);

        if(mBeaconListener != null) mBeaconListener.onWalkingStatusChanged(status);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with this locale makes getString and getResources in onCreate
        // use the app's chosen language.
        Locale newLoc = new Locale(nvContextWrapper.getLanguage());
        super.attachBaseContext(nvContextWrapper.wrap(newBase, newLoc));
    }
}
