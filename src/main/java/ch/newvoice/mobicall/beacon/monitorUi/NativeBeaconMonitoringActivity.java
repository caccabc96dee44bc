/*
 * Shows a live, filterable list of scanned beacons while the screen is in the foreground, and
 * keeps several background jobs running in that time: rescanning, reading out results, sending
 * location updates and uploading scan history. Results flow from the beacon service into the
 * static `beacons` map, then through `updateBeaconViews` (filter, add unseen known beacons, sort)
 * into `BeaconsAdapter`, whose diff decides which `BeaconHolder` rows rebind. Time-dependent row
 * fields are refreshed separately by `updateVisibleCells`, which reads the same static map.
 * `onResume` starts every loop and registers listeners, and `onPause` undoes both; each job also
 * checks `isResumed` before doing work or rescheduling. Filter and sort settings live in static
 * fields, so they stay set across instances; `onFiltersUpdated` reapplies them.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.net.ConnectionMonitor;
import at.newvoice.mobicall.xml.incoming.BeaconListParsing;

import ch.newvoice.mobicall.beacon.HiddenBeaconsList;
import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers itself for upload-state and connectivity callbacks only between `onResume` and
 * `onPause`, so updates never reach a paused screen.
 */
public class NativeBeaconMonitoringActivity extends AppCompatActivity implements BeaconScanUploader.IBeaconScanUploadingListener, ConnectionMonitor.IConnectionListener {

    /**
     * Incremented by each `startScan` call; a scan's completion callback only continues the loop
     * if no newer scan has started since.
     */
    private int scanRun = 0;
    /**
     * Set before any work in `onResume` and cleared first in `onPause`, so callbacks that arrive
     * late see the paused state and stop.
     */
    private boolean isResumed = false;

    private BeaconsAdapter beaconsAdapter;
    private TextView noBeaconsYet;
    private RecyclerView beaconsRecycler;
    private TextView filterCount;
    private TextView sortType;

    private View upButton;

    private View historyUploadFooter;
    private View historyUploadFooterSpinner;
    private TextView historyUploadFooterText;
    private View historyUploadButton;
    private View historyUploadButtonSpinner;

    private View notConnectedWarningRow;

    /**
     * Package-private statics that last as long as the process, so the chosen filters and sorting
     * survive leaving and reopening this screen. With these defaults, only the age filter counts
     * as active, giving a filter badge of 1.
     */
    static boolean addUnseenKnownBeaconsToList = true;
    static boolean filterToKnownBeaconsOnly = false;
    static String filterToString = "";
    static BeaconAgeFilter ageFilter = BeaconAgeFilter.LAST_2_MINUTES;
    static BeaconSorting sorting = BeaconSorting.MAC;

    private AndroidApiBeaconService beaconService;
    /**
     * Reloaded on every `onResume`, so changes to the hidden list made on another screen show up
     * when returning here.
     */
    private Set<String> hiddenBeacons = new HashSet<>();

    private BeaconScanUploader beaconScanUploader;
    private ConnectionManager connectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_api_beacon_monitoring);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // Views must be looked up after `setContentView`; `init` depends on that order.
        init();
    }

    private void init() {
        beaconService = AndroidApiBeaconService.getInstance();
        beaconScanUploader = new BeaconScanUploader(this);

        // The connection manager is fetched once. If no service exists at this point, it stays
        // null for this activity: no connectivity listener is added, and `isConnected` reports
        // true.
        MobiService mobiService = NReceiver.getMobiService();
        if (mobiService != null) {
            connectionManager = mobiService.getConnectionManager();
        }

        assignViews();
        bindInteraction();
    }

    private void bindInteraction() {
        // Asks for confirmation first, because the delete clears both the service's history and
        // the shared map.
        findViewById(R.id.nativeBeaconMonitoring_deleteScans).setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Delete scan data?")
                    .setMessage("Are you sure that you want to delete all previously scanned beacon data?")
                    .setNegativeButton("CANCEL", (dialog, button) -> {})
                    .setPositiveButton("DELETE", (dialog, button) -> {
                        deleteScanHistory();
                    })
                    .show();
        });

        findViewById(R.id.nativeBeaconMonitoring_share).setOnClickListener(v -> {
            // Builds the CSV input from every scanned beacon plus each known beacon whose MAC was
            // never scanned.
            ArrayList<Beacon> scannedBeacons = beaconService.getAllScannedBeacons();

            Set<String> scannedBeaconsMacs = new HashSet<>();
            for (Beacon beacon : scannedBeacons) {
                scannedBeaconsMacs.add(beacon.macAddress);
            }

            ArrayList<BeaconListParsing.KnownBeacon> missingBeacons = new ArrayList<>(NApplication.CONTEXT.getBeaconListOwner().getKnownBeacons());
            // Walks backwards so removing an entry does not shift the indices still to be visited.
            // For example, with known MACs A, B, C and only B scanned, the list ends as A, C.
            for (int i = missingBeacons.size() - 1; i >= 0; i--) {
                if (scannedBeaconsMacs.contains(missingBeacons.get(i).mac)) {
                    missingBeacons.remove(i);
                }
            }

            BeaconCsvWriter.shareBeaconsAsCsvFile(this, scannedBeacons, missingBeacons);
        });

        findViewById(R.id.nativeBeaconMonitoring_filter).setOnClickListener(v -> {
            new BeaconFilteringDialog(this).show();
        });

        findViewById(R.id.nativeBeaconMonitoring_sorting).setOnClickListener(v -> {
            new BeaconSortingDialog(this).show();
        });

        upButton.setOnClickListener(v -> beaconsRecycler.scrollToPosition(0));
        beaconsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Shows the up button only while scrolling toward the top (dy < 0) and not already
                // at it; scrolling down hides it again.
                ViewUtils.show(upButton, dy < 0 && recyclerView.computeVerticalScrollOffset() > 1);
            }
        });

        historyUploadButton.setOnClickListener(v -> {
            L.h("Did tap history upload button.");
            Toast.makeText(this, R.string.beacon_monitoring_uploading_toast, Toast.LENGTH_SHORT).show();

            // Both result toasts are built here, and the upload callback only shows the one
            // matching the outcome.
            Toast failureToast = Toast.makeText(this, R.string.beacon_monitoring_upload_failed_toast, Toast.LENGTH_LONG);
            Toast successToast = Toast.makeText(this, R.string.beacon_monitoring_upload_succeeded_toast, Toast.LENGTH_SHORT);

            beaconScanUploader.uploadBeaconScanHistoryNow(success -> {
                if (success) {
                    successToast.show();
                } else {
                    failureToast.show();
                }
            });
        });
    }

    private void assignViews() {
        noBeaconsYet = findViewById(R.id.nativeBeaconMonitoring_noBeaconsFoundYet);

        beaconsAdapter = new BeaconsAdapter();
        beaconsRecycler = findViewById(R.id.nativeBeaconMonitoring_beacons);
        // The adapter starts with an empty list; rows only appear after the first readout in
        // `onResume`.
        beaconsRecycler.setAdapter(beaconsAdapter);

        filterCount = findViewById(R.id.nativeBeaconMonitoring_filterCount);
        sortType = findViewById(R.id.nativeBeaconMonitoring_currentSorting);

        upButton = findViewById(R.id.nativeBeaconMonitoring_up);

        historyUploadFooter = findViewById(R.id.nativeBeaconMonitoring_historyUploadFooter);
        historyUploadFooterSpinner = findViewById(R.id.nativeBeaconMonitoring_historyUploading);
        historyUploadFooterText = findViewById(R.id.nativeBeaconMonitoring_historyUploadText);
        historyUploadButton = findViewById(R.id.nativeBeaconMonitoring_uploadHistoryButton);
        historyUploadButtonSpinner = findViewById(R.id.nativeBeaconMonitoring_uploadHistoryButtonProcessingOverlay);

        notConnectedWarningRow = findViewById(R.id.nativeBeaconMonitoring_notConnectedWarning);
    }

    private void deleteScanHistory() {
        L.i("Did tap delete scan history");
        beaconService.deleteScanHistory();
        // The map is static, so it must be cleared here as well; otherwise old entries would
        // survive the service reset.
        beacons.clear();
        // Runs a readout at once so the list empties now instead of on the next scheduled tick.
        readOutJob.run();
    }

    // region life-cycle

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        // Starts every loop before the hidden list is reloaded; the `updateBeaconViews` call below
        // then reapplies the filters with the fresh hidden set.
        startProcessing();

        hiddenBeacons = HiddenBeaconsList.getHiddenDevices(this);

        updateBeaconViews();
        updateVisibleCells();
        updateButtons();
        updateHistoryUploadViews();
        updateConnectionWarningRow();

        // Registration mirrors the removal in `onPause`; adding it without removing it would keep
        // calling into a paused activity.
        beaconScanUploader.addListener(this);
        if (connectionManager != null) {
            connectionManager.getConnectionMonitor().getListenerList().add(this);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before removing callbacks, because a scan can still finish after this point and
        // must see the flag to avoid rescheduling.
        isResumed = false;
        super.onPause();

        // Removes only posts that are already queued; work in progress, such as a running scan,
        // ends on its own and is stopped by the `isResumed` checks.
        stopProcessing();

        beaconScanUploader.removeListener(this);
        if (connectionManager != null) {
            connectionManager.getConnectionMonitor().getListenerList().remove(this);
        }
    }

    // endregion

    // region background processing

    // All periodic jobs run on the main thread.
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Each job is a single Runnable instance kept in a field, so `removeCallbacks` in
     * `stopProcessing` matches the exact object that `postDelayed` queued. A new method reference
     * on each post would not match.
     */
    private final Runnable startScanJob = this::startScan;
    private final Runnable readOutJob = this::startReadOut;
    private final Runnable positionUploadJob = this::startPositionUpload;
    private final Runnable beaconScanHistoryUploadJob = this::startBeaconScanHistoryUpload;

    private void startProcessing() {
        // Each start method runs its job once at once and then reschedules itself, so four
        // independent loops run from here.
        startScan();
        startReadOut();
        startPositionUpload();
        startBeaconScanHistoryUpload();
    }

    private void stopProcessing() {
        mainThreadHandler.removeCallbacks(startScanJob);
        mainThreadHandler.removeCallbacks(readOutJob);
        mainThreadHandler.removeCallbacks(positionUploadJob);
        mainThreadHandler.removeCallbacks(beaconScanHistoryUploadJob);
    }

    private void startReadOut() {
        if (!isResumed) return;

        // Only adds or overwrites entries by MAC; entries are never dropped here. Beacons that
        // stopped being seen stay in the map, and the age filter is what hides them.
        List<Beacon> scannedBeacons = beaconService.getAllScannedBeacons();
        for (Beacon scanned : scannedBeacons) {
            beacons.put(scanned.macAddress, scanned);
        }

        updateBeaconViews();
        updateVisibleCells();

        // The delay comes from the current sorting and is read on each tick, so a sorting change
        // takes effect from the next readout.
        mainThreadHandler.postDelayed(readOutJob, sorting.readOutInterval);
    }

    private void startScan() {
        if (!isResumed) return;

        final int run = ++scanRun;
        // Each cycle scans for 20000 ms and then waits 1000 ms, so a new scan starts about every
        // 21 s while resumed.
        beaconService.scan(20000, () -> {
            // The scan ends after 20 s, possibly after onPause. removeCallbacks cannot cancel a
            // post that has not happened yet, so this check is what stops a rescan once paused.
            // Only the latest call's callback goes on, so a resume during a scan starts no second
            // loop.
            if (!isResumed || run != scanRun) return;
            mainThreadHandler.postDelayed(startScanJob, 1000);
        });
    }

    private void startPositionUpload() {
        if (!isResumed) return;

        MobiService mobiService = NReceiver.getMobiService();
        if (mobiService != null) {
            mobiService.sendLocationUpdate();
        }
        // Location updates repeat every 3 s; the loop keeps running even when no service exists,
        // and simply skips the send.
        mainThreadHandler.postDelayed(positionUploadJob, 3000);
    }

    private void startBeaconScanHistoryUpload() {
        if (!isResumed) return;
        // When uploads are not supported, the loop is not rescheduled; support is checked again on
        // the next `onResume`.
        if (!beaconScanUploader.isBeaconScanUploadSupported()) return;

        // The null callback means this periodic upload gives no toast; only the manual button
        // reports the result.
        beaconScanUploader.uploadBeaconScanHistoryNow(null);

        // Re-arms every 20 s, independent of whether the upload just started has finished.
        mainThreadHandler.postDelayed(beaconScanHistoryUploadJob, 20 * 1000);
    }

    // endregion

    // region update UI

    private static final HashMap<String, Beacon> beacons = new HashMap<>();

    private void updateBeaconViews() {
        // Works on a copy, so filtering and sorting never change the shared map.
        List<Beacon> shownBeacons = new ArrayList<>(beacons.values());

        // filter out beacons that don't match the current filters

        List<BeaconListParsing.KnownBeacon> knownBeaconList = NApplication.CONTEXT.getBeaconListOwner().getKnownBeacons();
        // A MAC set turns each known-beacon lookup during filtering into a hash check instead of a
        // list scan.
        Set<String> knownBeaconSet = new HashSet<>();
        for (BeaconListParsing.KnownBeacon knownBeacon : knownBeaconList) {
            knownBeaconSet.add(knownBeacon.mac);
        }

        for (int i = shownBeacons.size() - 1; i >= 0; i--) {
            if (!isIncludedInFilter(shownBeacons.get(i), knownBeaconSet)) {
                shownBeacons.remove(i);
            }
        }

        // Placeholders for never-seen known beacons are only added when the age filter is EVER,
        // since they have no scan time to pass any other age limit.
        if (ageFilter == BeaconAgeFilter.EVER && addUnseenKnownBeaconsToList) {
            for (BeaconListParsing.KnownBeacon knownBeacon : knownBeaconList) {
                // Checks the full map, not the filtered list, so a beacon that was seen but
                // filtered out is not brought back as a placeholder.
                if (beacons.containsKey(knownBeacon.mac)) {
                    continue;
                }

                // The placeholder goes through the same filters, so hidden, substring and
                // known-only rules apply to it too.
                Beacon unseenBeacon = new Beacon(knownBeacon.mac, 0);
                if (!isIncludedInFilter(unseenBeacon, knownBeaconSet)) {
                    continue;
                }

                shownBeacons.add(unseenBeacon);
            }
        }

        // sort

        Collections.sort(shownBeacons, NativeBeaconMonitoringActivity.sorting.beaconComparator);
        // The adapter diffs this list against the previous one and only rebinds rows whose tracked
        // fields changed.
        beaconsAdapter.update(shownBeacons);

        noBeaconsYet.setVisibility(shownBeacons.isEmpty() ? View.VISIBLE : View.GONE);
        String noBeaconsMessage;
        // The empty message distinguishes "nothing scanned" from "everything filtered away", using
        // the same count as the filter badge.
        if (getActiveFilterCount() > 0) {
            noBeaconsMessage = "No beacons matching the active filter(s) found";
        } else {
            noBeaconsMessage = "No beacons found yet";
        }
        noBeaconsYet.setText(noBeaconsMessage);
    }

    private boolean isIncludedInFilter(Beacon beacon, Set<String> knownBeaconSet) {
        // filter by age
        if (!NativeBeaconMonitoringActivity.ageFilter.filter.accepts(beacon)) return false;

        // filter to known beacons
        if (NativeBeaconMonitoringActivity.filterToKnownBeaconsOnly && !knownBeaconSet.contains(beacon.macAddress)) {
            return false;
        }

        // filter hidden ones
        if (hiddenBeacons.contains(beacon.macAddress)) {
            return false;
        }

        // filter by substring
        if (!NativeBeaconMonitoringActivity.filterToString.isEmpty()) {
            String filterString = NativeBeaconMonitoringActivity.filterToString;

            // MAC, major and minor are matched as stored, while the name is upper-cased before
            // comparing. Matching is therefore case-sensitive on MAC, major and minor, and a name
            // only matches an upper-case filter string.
            if (beacon.macAddress.contains(filterString)) {
                return true;
            }
            if (!TextUtils.isEmpty(beacon.name) && beacon.name.toUpperCase().contains(filterString)) {
                return true;
            }
            // Empty or null major and minor values are skipped, so beacons without them can only
            // match by MAC or name.
            if (!TextUtils.isEmpty(beacon.getMajor()) && beacon.getMajor().contains(filterString)) {
                return true;
            }
            return !TextUtils.isEmpty(beacon.getMinor()) && beacon.getMinor().contains(filterString);
        }

        return true;
    }

    private void updateButtons() {
        final int filterCountValue = getActiveFilterCount();

        ViewUtils.show(filterCount, filterCountValue > 0);
        // The text is always set, even when the badge is hidden at zero.
        filterCount.setText(Integer.toString(filterCountValue));

        sortType.setText(sorting.name());
    }

    private void updateConnectionWarningRow() {
        // A null connection manager counts as connected, so the warning stays hidden when no
        // service was available at startup.
        ViewUtils.show(notConnectedWarningRow, !isConnected());
    }

    private void updateHistoryUploadViews() {
        if (!beaconScanUploader.isBeaconScanUploadSupported()) {
            // Both the footer and the button are hidden when uploads are unsupported, and the
            // method returns before touching the spinners or text.
            ViewUtils.show(historyUploadFooter, false);
            ViewUtils.show(historyUploadButton, false);
            return;
        }

        ViewUtils.show(historyUploadFooter, true);
        ViewUtils.show(historyUploadButton, true);

        boolean isUploading = beaconScanUploader.isUploading();
        // The footer spinner becomes invisible rather than gone, so the footer keeps its layout
        // when an upload ends.
        ViewUtils.showOrInvisible(historyUploadFooterSpinner, isUploading);
        // The button is disabled while offline or while an upload runs, which prevents a second
        // manual upload from overlapping.
        historyUploadButton.setEnabled(isConnected() && !isUploading);
        ViewUtils.show(historyUploadButtonSpinner, isUploading);

        if (isUploading) {
            historyUploadFooterText.setText(R.string.beacon_monitoring_scanhistory_uploading);
        }
        else {
            // A null timestamp means no upload has succeeded yet, which selects the "never
            // uploaded" text.
            Long latestUploadTimeStamp = beaconScanUploader.getLatestSuccessfulUploadTimeStamp();
            if (latestUploadTimeStamp == null) {
                historyUploadFooterText.setText(R.string.beacon_monitoring_scanhistory_never_uploaded);
            } else {
                historyUploadFooterText.setText(getString(R.string.beacon_monitoring_scanhistory_last_uploaded, StringUtils.createDateTimeString(this, latestUploadTimeStamp)));
            }
        }
    }

    private boolean isConnected() {
        return connectionManager == null || connectionManager.canItSendDataOnAnyServer();
    }

    private int getActiveFilterCount() {
        // Each active filter adds one. For example, known-only on, filter text "AB" and age
        // LAST_2_MINUTES give 3; the placeholder option is not counted.
        return (NativeBeaconMonitoringActivity.filterToKnownBeaconsOnly ? 1 : 0) +
                (NativeBeaconMonitoringActivity.filterToString.isEmpty() ? 0 : 1) +
                (NativeBeaconMonitoringActivity.ageFilter == BeaconAgeFilter.EVER ? 0 : 1);
    }

    private void updateVisibleCells() {
        // Refreshes only the rows currently attached. Seen ages and highlights change with time
        // even when the adapter diff finds nothing new, so they need this separate refresh.
        int count = beaconsRecycler.getChildCount();
        for (int i = 0; i < count; i++) {
            View cell = beaconsRecycler.getChildAt(i);
            BeaconHolder holder = (BeaconHolder) beaconsRecycler.getChildViewHolder(cell);
            if (holder != null) {
                holder.updateVolatileFields();
            }
        }
    }

    // endregion

    // region callbacks

    public void onFiltersUpdated() {
        updateBeaconViews();
        // Scrolls to the top because the new filter or order usually moves the first rows.
        beaconsRecycler.scrollToPosition(0);
        updateVisibleCells();
        updateButtons();
    }

    @Override
    public void onUploadStateChanged() {
        updateHistoryUploadViews();
    }

    @Override
    public void onConnectivityChanged(ConnectionManager connectionManager, boolean hasConnection) {
        updateHistoryUploadViews();
        updateConnectionWarningRow();
    }

    // endregion

    private static class BeaconsAdapter extends RecyclerView.Adapter<BeaconHolder> {
        /**
         * This adapter-local list shadows the activity's static map; inside this class, `beacons`
         * always refers to this list.
         */
        List<Beacon> beacons = new ArrayList<>();

        @NonNull
        @Override
        public BeaconHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new BeaconHolder(inflater.inflate(R.layout.list_item_beacon_monitoring, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BeaconHolder holder, int position) {
            holder.bind(beacons.get(position));
        }

        @Override
        public int getItemCount() {
            return beacons == null ? 0 : beacons.size();
        }

        public void update(List<Beacon> newBeacons) {
            // The new list is copied, so later changes to the caller's list cannot change the
            // adapter's data after the diff.
            final List<Beacon> nuBeacons = new ArrayList<>(newBeacons);

            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return beacons.size();
                }

                @Override
                public int getNewListSize() {
                    return newBeacons.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    Beacon oldBeacon = beacons.get(oldItemPosition);
                    Beacon newBeacon = nuBeacons.get(newItemPosition);
                    return oldBeacon.macAddress.equals(newBeacon.macAddress);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    Beacon oldBeacon = beacons.get(oldItemPosition);
                    Beacon newBeacon = nuBeacons.get(newItemPosition);

                    // Same instance means nothing to compare; otherwise only battery voltage,
                    // battery percentage and minor count as content changes. Seen time and RSSI
                    // are refreshed by `updateVolatileFields` rather than by a rebind.
                    if (oldBeacon == newBeacon) return true;

                    if (oldBeacon.getBatteryVoltage() != newBeacon.getBatteryVoltage()) return false;
                    if (oldBeacon.getBatteryPercentage() != newBeacon.getBatteryPercentage()) return false;
                    if (oldBeacon.getMinorInt() != newBeacon.getMinorInt()) return false;

                    return true;
                }
            });

            // Swapped after the diff is computed, because the callback reads the old list, and
            // before dispatch, so the adapter already reports the new list when notified.
            beacons = nuBeacons;

            diff.dispatchUpdatesTo(this);
        }
    }

    private static class BeaconHolder extends RecyclerView.ViewHolder {

        private final TextView major;
        private final TextView minor;
        private final TextView mac;
        private final TextView battery;

        private final TextView seenAge;

        private final TextView rssi;
        private final View rssiBar;

        private final View seenHighlight;
        private final View batteryHighlight;
        private final View neverSeenHighlight;
        private final View neverSeenText;

        private Beacon boundBeacon;

        public BeaconHolder(@NonNull View view) {
            super(view);

            major = view.findViewById(R.id.major);
            minor = view.findViewById(R.id.minor);
            mac = view.findViewById(R.id.mac);
            battery = view.findViewById(R.id.battery);

            seenAge = view.findViewById(R.id.seenAge);
            rssi = view.findViewById(R.id.rssi);
            rssiBar = view.findViewById(R.id.rssiBar);

            seenHighlight = view.findViewById(R.id.seenHighlight);
            batteryHighlight = view.findViewById(R.id.batteryFrameHighlight);
            neverSeenHighlight = view.findViewById(R.id.neverSeenHighlight);
            neverSeenText = view.findViewById(R.id.neverSeenText);

            view.setOnClickListener((v) -> {
                Context context = v.getContext();
                // Reads `boundBeacon` at click time, so after a rebind the details screen opens
                // the beacon now shown in the row.
                context.startActivity(NativeBeaconDetailsActivity.createIntent(context, this.boundBeacon));
            });
        }

        public void bind(Beacon beacon) {
            boundBeacon = beacon;

            String major = beacon.getMajor();
            String minor = beacon.getMinor();
            this.major.setText(major == null ? "?" : major);
            this.minor.setText(minor == null ? "?" : minor);
            this.mac.setText(beacon.macAddress);

            String batteryString = null;
            // Voltage is preferred over percentage; "?" is shown when the beacon has reported
            // neither.
            if (beacon.hasBatteryVoltage()) {
                batteryString = beacon.getBatteryVoltage() + "mV";
            }
            else if (beacon.hasBatteryPercentage()) {
                batteryString = beacon.getBatteryPercentage() + "%";
            }
            this.battery.setText(batteryString == null ? "?" : batteryString);

            // Fills the time-dependent fields right away, so a freshly bound row does not wait for
            // the next readout.
            updateVolatileFields();
        }

        public void updateVolatileFields() {
            // A holder that is not attached to an adapter, or not yet bound, is left unchanged.
            if (getBindingAdapter() == null) return;
            if (boundBeacon == null) return;

            // Looks the beacon up in the activity's static map, not in the adapter list, to get
            // the latest scan data. Placeholder rows for unseen known beacons are not in the map
            // and so show the never-seen state.
            Beacon livingBeacon = beacons.get(boundBeacon.macAddress);

            if (livingBeacon == null || livingBeacon.getLatestScanTime() < 1) {
                seenAge.setVisibility(View.GONE);
                seenHighlight.setAlpha(0);
                batteryHighlight.setAlpha(0);
                neverSeenHighlight.setVisibility(View.VISIBLE);
                neverSeenText.setVisibility(View.VISIBLE);
                rssi.setText("-");
                rssiBar.setVisibility(View.GONE);

                return;
            }

            neverSeenHighlight.setVisibility(View.GONE);
            neverSeenText.setVisibility(View.GONE);
            seenAge.setVisibility(View.VISIBLE);

            // The age of the last scan in ms; the battery part of the text shows its own age, or
            // "?s ago" if no battery value has arrived.
            long lastSeen = System.currentTimeMillis() - livingBeacon.getLatestScanTime();
            String seen = "Seen: " + StringUtils.createTimeAgoString(lastSeen);
            seen += " | battery ";

            if (livingBeacon.hasBatteryVoltage() || livingBeacon.hasBatteryPercentage()) {
                seen += StringUtils.createTimeAgoString(System.currentTimeMillis() - livingBeacon.getLatestBatteryFrameTime()) + " ago";
            }
            else {
                seen += "?s ago";
            }
            seenAge.setText(seen);

            // The highlight fades linearly over 5 s. For example, a beacon seen 1000 ms ago gives
            // alpha 1 - 0.2 = 0.8, and one seen 5 s ago or more gives 0.
            seenHighlight.setAlpha(MathUtils.clamp(1f - (float) lastSeen / 5000f, 0, 1));

            long latestBatteryFrameTime = livingBeacon.getLatestBatteryFrameTime();
            if (latestBatteryFrameTime < 1) {
                batteryHighlight.setAlpha(0);
            }
            else {
                float lastBatterySeen = System.currentTimeMillis() - latestBatteryFrameTime;
                batteryHighlight.setAlpha(MathUtils.clamp(1f - lastBatterySeen / 5000f, 0, 1));
            }

            int rssiValue = livingBeacon.getLatestRssi();
            // Values below -200 are treated as no reading, showing "-" and hiding the bar without
            // removing it from the layout.
            if (rssiValue < -200) {
                rssi.setText("-");
                rssiBar.setVisibility(View.INVISIBLE);
            }
            else {
                rssi.setText("" + rssiValue);
                rssiBar.setVisibility(View.VISIBLE);

                // map RSSI from -95..-44 onto the cell height
                int height = itemView.getHeight();
                // Scales RSSI linearly so that stronger signals give a smaller top margin and a
                // taller bar. For example, a 100 px cell with -70 dBm gives (25 / 51) * 100 = 49,
                // so the margin is 51. A signal of -95 or weaker is held at the 5 px minimum,
                // giving a margin of 95.
                int offset = Math.min(height, height - (int) Math.max(5f, (rssiValue + 95f) / 51f * height));
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rssiBar.getLayoutParams();
                layoutParams.topMargin = offset;
                rssiBar.setLayoutParams(layoutParams);
            }
        }
    }
}
