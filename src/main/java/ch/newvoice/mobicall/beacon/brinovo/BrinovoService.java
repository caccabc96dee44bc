/*
 * Service that drives the positioning SDK. onCreate reads server, key and root venue name from the
 * default preferences and starts the SDK. The SDK's root-venue callback posts loading of the
 * matching venue to the main thread, and a successful load starts scanning and positioning. Raw
 * scans then become beacon history entries and metadata and go to the determine listeners; scan
 * results go to INvBrinovo; positions are matched against venue polygons to set the last known
 * location. Static fields expose these results without binding, and a main-thread timer sends and
 * trims the beacon histories. cleanup undoes all of this and also runs from onDestroy.
 */
package ch.newvoice.mobicall.beacon.brinovo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import android.preference.PreferenceManager;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.beacon.format.NVBeacon;
import at.newvoice.mobicall.beacon.format.NViBeacon;

import ch.newvoice.mobicall.beacon.BeaconMeasureHistoryModel;
import ch.newvoice.mobicall.interfaces.IBrinovoDetermine;
import ch.newvoice.mobicall.interfaces.IBrinovoListener;
import ch.newvoice.mobicall.interfaces.INvBrinovo;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.PrefKey;
import ch.newvoice.mobicall.util.Utils;

import com.brinovo.android.backspin.api.BackspinSdk;
import com.brinovo.android.backspin.api.ConnectionConfig;
import com.brinovo.android.backspin.api.DataLoadedListener;
import com.brinovo.android.backspin.api.RootVenuesLoadedListener;
import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.venue.RootVenue;
import com.brinovo.android.backspin.common.model.venue.Venue;
import com.brinovo.android.backspin.common.model.venue.VenueLocation;
import com.brinovo.android.backspin.common.model.venue.VenueLocationGeoPoint;
import com.brinovo.android.backspin.common.utils.MapUtil;
import com.brinovo.android.backspin.position.listener.PositionUpdateListener;
import com.brinovo.android.backspin.position.model.Position;
import com.brinovo.android.backspin.scan.listener.RawScanUpdateListener;
import com.brinovo.android.backspin.scan.listener.ScanUpdateListener;
import com.brinovo.android.backspin.scan.model.BeaconScanEntry;
import com.brinovo.android.backspin.scan.model.BeaconScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the positioning SDK for the app: it reads the server, key and root venue from the
 * preferences, loads the root venue, scans and positions, and keeps the last venue location, the
 * location and beacon histories and the beacons' metadata that the app's screens and reports read.
 */
public class BrinovoService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no instance exists.
     */
    private static BrinovoService sInstance;
    /**
     * Becomes true only after both scanning and positioning have started; cleanup resets it.
     */
    private static boolean sServiceStarted = false;
    /**
     * These statics are not reset in onDestroy, so they keep their values across a service restart
     * in the same process.
     */
    private static String sLastKnownLocation = null;
    private static long sLastKnownLocationTimestamp = 0;
    /**
     * Writers here lock the list, but the getter returns the live list, so a reader iterating it
     * while a position arrives needs the same lock.
     */
    private static final ArrayList<FvdLocHistories> sLocationHistories = new ArrayList<>();
    /**
     * Grows by one entry per raw scan and shrinks only after sendBeaconInfo has handed entries
     * off.
     */
    private static final ArrayList<BeaconMeasureHistoryModel> sBeaconHistories = new ArrayList<>();

    /**
     * Name of the root venue whose data is loaded, from the preference fvdRootVenue.
     */
    public String brinovoRootVenue;

    private final IBinder mBinder = new LocalBinder();
    private SharedPreferences mPreferences;
    private INvBrinovo mNvBrinovo;
    /**
     * Up to three determine listeners receive each raw scan; the legacy one gets NVBeacon wrappers
     * instead of the app's Beacon objects.
     */
    private IBrinovoListener mDetermineListener;
    private IBrinovoListener mDetermineListener2;
    private IBrinovoDetermine mLegacyDetermineListener;
    private List<Venue> mVenues = new ArrayList<>();
    private List<Beacon> mKnownBeacons = new ArrayList<>();
    private VenueLocation mLastKnownVenueLocation;
    /**
     * Keyed by createMetaDataMapKey and written under its own lock, while getBeaconMetaData
     * returns the live map.
     */
    private final HashMap<String, BrinovoBeaconMetaData> mBeaconMetaData = new HashMap<>();
    /**
     * Root venue loading and the report timer run on this main-thread handler, and cleanup clears
     * everything queued on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * These method references are stored once so cleanup can remove the same listener objects. A
     * new this::onRawBeaconScan there would be a different object.
     */
    private final RawScanUpdateListener mRawScanListener = this::onRawBeaconScan;
    private final ScanUpdateListener mScanListener = this::onScanUpdate;
    private final PositionUpdateListener mPositionListener = this::onNewPosition;
    /**
     * sendBeaconInfo posts this same Runnable again, which forms the repeating report timer.
     */
    private final Runnable mSendBeaconInfo = this::sendBeaconInfo;

    /**
     * Returned from onBind, so a client in the same process can reach the service object directly.
     */
    public class LocalBinder extends Binder {
        public BrinovoService getService() {
            return BrinovoService.this;
        }
    }

    public static BrinovoService getInstance() {
        return sInstance;
    }

    public static boolean isServiceStarted() {
        return sServiceStarted;
    }

    /**
     * Name of the venue location (room) of the last position, or null before the first one.
     */
    public static String getLastKnownLocation() {
        return sLastKnownLocation;
    }

    public static long getLastKnownLocationTimestamp() {
        return sLastKnownLocationTimestamp;
    }

    public static ArrayList<FvdLocHistories> getAllBrinovoLocationHistories() {
        return sLocationHistories;
    }

    public static ArrayList<BeaconMeasureHistoryModel> getAllBrinovoBeaconHistories() {
        return sBeaconHistories;
    }

    public static String createMetaDataMapKey(Beacon beacon) {
        return createMetaDataMapKey(beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
    }

    /**
     * Lower-cased UUID, major and minor joined by colons, so UUID "ABCD" with major 1 and minor 2
     * gives "abcd:1:2", and a null UUID gives ":1:2". Lower-casing makes keys built from SDK
     * beacons and from raw scans match regardless of case.
     */
    private static String createMetaDataMapKey(String uuid, int major, int minor) {
        return (uuid == null ? "" : uuid.toLowerCase()) + ":" + major + ":" + minor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance works while the SDK is still starting.
        sInstance = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This must be read before startSdk, which checks it and compares root venue names against
        // it.
        brinovoRootVenue = mPreferences.getString(PrefKey.LOCATION_BRINOVO_ROOT_VENUE, "");
        BrinovoLogListener.INSTANCE.start();
        // Empty defaults make an unconfigured app stop in startSdk with a warning instead of
        // initialising the SDK.
        startSdk(mPreferences.getString(PrefKey.LOCATION_BRINOVO_SERVER, ""),
                mPreferences.getString(PrefKey.LOCATION_BRINOVO_AUTH_KEY, ""));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; onCreate then
        // starts the SDK again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // cleanup runs while sInstance is still set, and its init-state notification goes out
        // before the instance is cleared.
        cleanup();
        sInstance = null;
        super.onDestroy();
    }

    /**
     * Initialises the SDK with the configured server and key, then loads the root venue whose name
     * is brinovoRootVenue.
     */
    private void startSdk(String server, String authKey) {
        // With any one of the three empty, nothing starts and isServiceStarted stays false.
        if (server.isEmpty() || authKey.isEmpty() || brinovoRootVenue.isEmpty()) {
            L.w("Brinovo is not configured: server, auth key and root venue are needed");
            return;
        }
        BackspinSdk.init(this, new ConnectionConfig(authKey, server), new RootVenuesLoadedListener() {
            @Override
            public void onRootVenuesLoaded(List<RootVenue> rootVenues) {
                // The first root venue whose name equals the preference exactly, case included, is
                // loaded.
                for (RootVenue rootVenue : rootVenues) {
                    if (brinovoRootVenue.equals(rootVenue.getName())) {
                        // Posted to the main-thread handler, so loading and the later setup run
                        // there, whatever thread delivers this callback.
                        mHandler.post(() -> loadRootVenue(rootVenue));
                        return;
                    }
                }
                L.w("Brinovo root venue not found: " + brinovoRootVenue);
            }

            @Override
            public void onError(DataError error) {
                L.e("Brinovo root venues could not be loaded: " + error.getMessage(BrinovoService.this));
            }
        });
    }

    private void loadRootVenue(RootVenue rootVenue) {
        // Skips the load if the SDK is no longer initialised by the time the post runs, for
        // example after cleanup.
        if (!BackspinSdk.isInitialized()) {
            return;
        }
        BackspinSdk.Data.load(rootVenue, false, new DataLoadedListener() {
            @Override
            public void onSuccess() {
                // Positioning waits for the loaded data, because startPositioning reads venues and
                // beacons from it.
                startPositioning();
            }

            @Override
            public void onError(DataError error) {
                L.e("Brinovo root venue could not be loaded: " + error.getMessage(BrinovoService.this));
            }
        });
    }

    /**
     * With the root venue loaded: applies the configuration, starts scanning and positioning and
     * sends the seen beacons every few hours.
     */
    private void startPositioning() {
        if (!BackspinSdk.isInitialized()) {
            return;
        }
        // The preference chooses which configuration is applied before scanning starts.
        BrinovoConfig.apply(mPreferences.getBoolean(PrefKey.LOCATION_FVD_USE_OPTIMIZED_CONFIGURATION, false));
        // Until this point the venues and beacons are empty lists, so findVenueLocation matches
        // nothing and the beacon count is 0.
        mVenues = BackspinSdk.Data.getVenues();
        mKnownBeacons = BackspinSdk.Data.getBeacons();
        // Listeners are added before scanning and positioning start.
        BackspinSdk.Scan.addRawUpdateListener(mRawScanListener);
        BackspinSdk.Scan.addUpdateListener(mScanListener);
        BackspinSdk.Position.addUpdateListener(mPositionListener);
        try {
            BackspinSdk.Scan.start();
        } catch (UnsupportedOperationException e) {
            L.e("Brinovo scanning could not be started: " + e.getMessage());
            return;
        }
        BackspinSdk.Position.start();
        sServiceStarted = true;
        notifyInitStateChanged();
        // First report after the configured number of hours: 6 hours gives 6 * 3,600,000 =
        // 21,600,000 ms. The long literal makes the product a long.
        mHandler.postDelayed(mSendBeaconInfo, Utils.getSendFvdBeaconInfoAfterXHours() * 3600000L);
    }

    /**
     * Sends the beacon histories gathered since the last report.
     */
    private void sendBeaconInfo() {
        MobiService mobiService = NReceiver.getMobiService();
        ArrayList<BeaconMeasureHistoryModel> histories;
        // The snapshot is taken under the lock, so scans can keep appending while the send runs.
        synchronized (sBeaconHistories) {
            histories = new ArrayList<>(sBeaconHistories);
        }
        // Entries are removed only when a MobiService exists and reports success; otherwise they
        // wait for the next run.
        if (mobiService != null && !histories.isEmpty() && mobiService.sendBrinovoBeaconInfo(histories)) {
            synchronized (sBeaconHistories) {
                // Removing the snapshot rather than clearing the list leaves alone entries that
                // scans appended during the send.
                sBeaconHistories.removeAll(histories);
            }
        }
        // Rescheduled whether or not the send worked, so the timer runs until cleanup removes it.
        mHandler.postDelayed(mSendBeaconInfo, Utils.getSendFvdBeaconInfoAfterXHours() * 3600000L);
    }

    /**
     * Stops scanning and positioning and releases the SDK; the service no longer counts as
     * started.
     */
    public void cleanup() {
        // A null token removes every queued callback, which stops the report timer and any pending
        // root venue load.
        mHandler.removeCallbacksAndMessages(null);
        // When the SDK was never initialised, only the flag and the notification are reset, so
        // cleanup also works after an early return in startSdk.
        if (BackspinSdk.isInitialized()) {
            BackspinSdk.Scan.removeRawUpdateListener(mRawScanListener);
            BackspinSdk.Scan.removeUpdateListener(mScanListener);
            BackspinSdk.Position.removeUpdateListener(mPositionListener);
            BackspinSdk.finish();
        }
        sServiceStarted = false;
        // Listeners are notified even if the service never counted as started.
        notifyInitStateChanged();
    }

    /**
     * Returns the live list, which is empty until positioning starts.
     */
    public List<Venue> getVenues() {
        return mVenues;
    }

    public int getBrinovoBeaconCount() {
        return mKnownBeacons.size();
    }

    public VenueLocation getLastKnownVenueLocation() {
        return mLastKnownVenueLocation;
    }

    public List<Beacon> getAllKnownBeacons() {
        return mKnownBeacons;
    }

    public HashMap<String, BrinovoBeaconMetaData> getBeaconMetaData() {
        return mBeaconMetaData;
    }

    public void setNvBrinovoInterface(INvBrinovo nvBrinovo) {
        mNvBrinovo = nvBrinovo;
    }

    public void setFvdDetermineInterface(IBrinovoListener listener) {
        mDetermineListener = listener;
    }

    public void setFvdDetermineInterface2(IBrinovoListener listener) {
        mDetermineListener2 = listener;
    }

    /**
     * An overload with the same name takes IBrinovoDetermine and fills a separate slot; the
     * argument's static type chooses which slot is set.
     */
    public void setFvdDetermineInterface2(IBrinovoDetermine listener) {
        mLegacyDetermineListener = listener;
    }

    private void notifyInitStateChanged() {
        // Read into a local, so a concurrent setNvBrinovoInterface(null) cannot clear it between
        // the check and the call.
        INvBrinovo nvBrinovo = mNvBrinovo;
        if (nvBrinovo != null) {
            nvBrinovo.onInitStateChanged();
        }
    }

    /**
     * Each raw scan becomes one beacon history entry, refreshes the seen beacons' metadata and is
     * handed, strongest first, to the determine listeners.
     */
    void onRawBeaconScan(List<BeaconScanEntry> entries) {
        ArrayList<at.newvoice.mobicall.beacon.Beacon> beacons = new ArrayList<>();
        IBrinovoDetermine legacy = mLegacyDetermineListener;
        ArrayList<NVBeacon> nvBeacons = new ArrayList<>();
        List<BeaconScanEntry> sorted = new ArrayList<>(entries);
        // A copy is sorted strongest first, so -50 comes before -70, and the SDK's list is left
        // unchanged.
        Collections.sort(sorted, (a, b) -> Integer.compare(b.getRssi(), a.getRssi()));
        for (BeaconScanEntry entry : sorted) {
            // The app's own Beacon class, written out in full to keep it apart from the SDK's
            // Beacon imported above.
            at.newvoice.mobicall.beacon.Beacon beacon = new at.newvoice.mobicall.beacon.Beacon(entry.getBluetoothAddress(), entry.getTimestamp());
            beacon.manufacturerCode = entry.getManufacturer();
            beacon.name = entry.getBluetoothName();
            beacon.uuid = entry.getUuid();
            beacon.major = entry.getMajor();
            beacon.minor = entry.getMinor();
            beacon.txPower = entry.getTxPower();
            beacon.addRssiMeasurement(entry.getRssi());
            beacons.add(beacon);
            // AltBeacon-based wrappers are built only when a legacy listener is set; major and
            // minor become strings for the id fields.
            if (legacy != null) nvBeacons.add(new NViBeacon(new org.altbeacon.beacon.Beacon.Builder()
                    .setId1(entry.getUuid()).setId2(Integer.toString(entry.getMajor())).setId3(Integer.toString(entry.getMinor()))
                    .setManufacturer(entry.getManufacturer()).setTxPower(entry.getTxPower()).setRssi(entry.getRssi())
                    .setBluetoothAddress(entry.getBluetoothAddress()).setBluetoothName(entry.getBluetoothName()).build()));
            synchronized (mBeaconMetaData) {
                // A later scan of the same UUID, major and minor overwrites the earlier entry, so
                // the map holds one entry per beacon identity.
                mBeaconMetaData.put(createMetaDataMapKey(entry.getUuid(), entry.getMajor(), entry.getMinor()),
                        new BrinovoBeaconMetaData(beacon.macAddress, beacon.getBatteryVoltage()));
            }
        }
        synchronized (sBeaconHistories) {
            // One entry is added per scan, even when the scan found nothing.
            sBeaconHistories.add(new BeaconMeasureHistoryModel(System.currentTimeMillis(), beacons, ""));
        }
        // Each listener is read once into a local, as in notifyInitStateChanged.
        IBrinovoListener listener = mDetermineListener;
        if (listener != null) listener.onNearestBeaconFound(beacons);
        IBrinovoListener listener2 = mDetermineListener2;
        if (listener2 != null) listener2.onNearestBeaconFound(beacons);
        if (legacy != null) legacy.onNearestBeaconFound(nvBeacons);
    }

    /**
     * Passes the SDK Beacon of each result to INvBrinovo; nothing is stored.
     */
    void onScanUpdate(List<BeaconScanResult> results) {
        List<Beacon> beacons = new ArrayList<>();
        for (BeaconScanResult result : results) {
            beacons.add(result.getBeacon());
        }
        INvBrinovo nvBrinovo = mNvBrinovo;
        if (nvBrinovo != null) {
            nvBrinovo.onBeaconsScanned(beacons);
        }
    }

    /**
     * A position becomes the last known location when a venue location on its level contains it.
     */
    void onNewPosition(Position position) {
        INvBrinovo nvBrinovo = mNvBrinovo;
        if (nvBrinovo != null) {
            // Every position is forwarded before matching, including positions outside all venue
            // locations.
            nvBrinovo.onNewPosition(position);
        }
        VenueLocation location = findVenueLocation(position);
        // Outside every polygon, the previous location and timestamp are kept, so the last known
        // location can be old.
        if (location == null) {
            return;
        }
        mLastKnownVenueLocation = location;
        sLastKnownLocation = location.getName();
        // The timestamp marks this match, not when the room was first entered.
        sLastKnownLocationTimestamp = System.currentTimeMillis();
        // Location history is recorded only with this preference on, while the last known location
        // is updated either way.
        if (mPreferences.getBoolean(PrefKey.SYSTEM_SEND_FVD_ZONE_DATA, false)) {
            synchronized (sLocationHistories) {
                sLocationHistories.add(new FvdLocHistories(location.getLevelNumber(), location.getName(), sLastKnownLocationTimestamp));
            }
        }
        if (nvBrinovo != null) {
            nvBrinovo.onNewBrinovoLocation(location);
        }
    }

    /**
     * Searches venues and their locations in order and returns the first location on the
     * position's level whose polygon contains the point. Where rooms overlap, the one listed first
     * wins.
     */
    private VenueLocation findVenueLocation(Position position) {
        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
        for (Venue venue : mVenues) {
            for (VenueLocation location : venue.getVenueLocations()) {
                if (location.getLevelNumber() != position.getLevelNumber()) {
                    continue;
                }
                List<LatLng> polygon = new ArrayList<>();
                for (VenueLocationGeoPoint point : location.getGeoPoints()) {
                    polygon.add(point.getLatLng());
                }
                // A polygon needs at least three points to enclose an area, so locations with
                // fewer are skipped.
                if (polygon.size() > 2 && MapUtil.isInPolygon(latLng, polygon)) {
                    return location;
                }
            }
        }
        return null;
    }
}
