/*
 * Debug screen listing every beacon the BrinovoService knows, with counters and a text export.
 * onResume binds the service and sends a polling-on command; once connected, the activity
 * registers itself as the INvBrinovo listener. onBeaconsScanned and onInitStateChanged then post
 * updateBeaconViews to the UI thread, which pulls all known beacons and metadata from the service.
 * BeaconsAdapter.update builds new snapshots from them and the latest scan, can drop beacons that
 * have metadata, and diffs the result against the old lists with DiffUtil. The footer and the
 * share action read the adapter's current snapshots; polling stops in onPause, but unbinding waits
 * for onDestroy.
 */
package ch.newvoice.mobicall.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.locationPolling.LocationPollingCommand;
import at.newvoice.mobicall.locationPolling.LocationPollingService;

import ch.newvoice.mobicall.beacon.brinovo.BrinovoBeaconMetaData;
import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.interfaces.INvBrinovo;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.ViewUtils;

import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.venue.VenueLocation;
import com.brinovo.android.backspin.position.model.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Lists every beacon the bound BrinovoService knows. The icon marks beacons with metadata as seen.
 * A green background marks beacons in the latest scan.
 */
public class BrinovoBeaconMonitoringActivity extends AppCompatActivity implements INvBrinovo {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; each reader checks for null
     * first.
     */
    private BrinovoService mBrinovoService = null;
    /**
     * Records that bindService was called, not that the connection is live; mBrinovoService may
     * still be null while this is true.
     */
    private boolean mIsServiceBound = false;

    private BeaconsAdapter mBeaconsAdapter;
    private TextView mLoaded;
    private TextView mSeen;
    private TextView mInRange;
    private View mNoBeaconsYet;
    private RadioGroup mFilterPanel;
    /**
     * True when the "unseen only" option is selected; beacons that already have metadata are then
     * hidden from the list.
     */
    private boolean filterToUnseen = false;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brinovo_beacon_monitoring);
        setTitle("Brinovo beacon monitoring");

        init();
    }

    private void init() {
        mLoaded = findViewById(R.id.beaconsLoaded);
        mSeen = findViewById(R.id.beaconsSeen);
        mInRange = findViewById(R.id.beaconsInRange);
        mNoBeaconsYet = findViewById(R.id.brinovoMonitoring_noBeaconsLoadedYet);

        mBeaconsAdapter = new BeaconsAdapter();
        RecyclerView recyclerView = findViewById(R.id.brinovoMonitoring_beacons);
        recyclerView.setAdapter(mBeaconsAdapter);

        mFilterPanel = findViewById(R.id.brinovoMonitoring_filterPanel);
        // Toggles the filter panel between shown and gone.
        findViewById(R.id.brinovoMonitoring_toggleFilter).setOnClickListener(v -> mFilterPanel.setVisibility(mFilterPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        mFilterPanel.setOnCheckedChangeListener((group, checkedId) -> {
            // Any choice other than the unseen-only button turns the filter off.
            filterToUnseen = checkedId == R.id.brinovoMonitoring_unseenOnly;
            // Passing null as the scan list clears the green in-range marks until the next scan
            // arrives.
            updateBeaconViews(null);
            // The panel hides itself 250 ms after a choice is made.
            mainThreadHandler.postDelayed(() -> mFilterPanel.setVisibility(View.GONE), 250);
        });

        findViewById(R.id.brinovoMonitoring_sendData).setOnClickListener(v -> shareBeaconData());
    }

    /**
     * Builds a pipe-separated text table, one line per beacon in the adapter's current list, so an
     * active unseen-only filter also limits the export.
     */
    private void shareBeaconData() {
        String mime = "text/plain";
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(mime);

        StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append("Brinovo Beacons");
        // Read once into a local, so the null test and the use see the same reference even if the
        // connection drops in between.
        BrinovoService brinovoService = mBrinovoService;
        deviceInfo.append("\nRoot Venue: ").append(brinovoService != null ? brinovoService.brinovoRootVenue : "-");
        deviceInfo.append("\n");
        deviceInfo.append("\nname|major|minor|mac|lat|lon|level|voltage");
        for (Beacon beacon : mBeaconsAdapter.beacons) {
            BrinovoBeaconMetaData metaData = mBeaconsAdapter.metaData.get(BrinovoService.createMetaDataMapKey(beacon));
            // Beacons without metadata export "-" for both mac and voltage.
            String mac = metaData != null ? metaData.macAddress : "-";
            String voltage = metaData != null ? Integer.toString(metaData.batteryVoltage) : "-";
            deviceInfo
                    .append("\n")
                    .append(beacon.getName()).append("|")
                    .append(beacon.getMajor()).append("|")
                    .append(beacon.getMinor()).append("|")
                    .append(mac).append("|")
                    .append(beacon.getLatitude()).append("|")
                    .append(beacon.getLongitude()).append("|")
                    .append(beacon.getLevelNumber()).append("|")
                    .append(voltage);
        }

        String subject = "Brinovo Beacon scan";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo.toString());

        Intent shareIntent = Intent.createChooser(sendIntent, "Beacons");
        startActivity(shareIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; doBindService skips bindService if a binding already exists.
        doBindService();
        startPositionUpdating();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only polling stops here; the service stays bound, and this activity stays its listener,
        // until onDestroy.
        stopPositionUpdating();
    }

    private void startPositionUpdating() {
        LocationPollingService instance = LocationPollingService.getInstance();
        if (instance == null) {
            L.e("Can not start position polling: No LocationPollingService available!");
            return;
        }
        // Polling is switched on while the screen is visible; stopPositionUpdating sends the
        // matching off command.
        instance.onNewLocalPollingCommand(new LocationPollingCommand(true, 9999, 8, 1));
    }

    private void stopPositionUpdating() {
        LocationPollingService instance = LocationPollingService.getInstance();
        if (instance == null) {
            L.e("Can not start position polling: No LocationPollingService available!");
            return;
        }
        instance.onNewLocalPollingCommand(new LocationPollingCommand(false, 0, 0, 0));
    }

    @Override
    public void onBeaconsScanned(List<Beacon> scanResult) {
        // Copied on the calling thread, so the posted UI update works on a snapshot that later
        // changes to the passed list cannot reach.
        final ArrayList<Beacon> scanResult_copy = new ArrayList<>(scanResult);
        runOnUiThread(() -> updateBeaconViews(scanResult_copy));
    }

    @Override
    public void onNewBrinovoLocation(VenueLocation vl) {
        // Not used
    }

    @Override
    public void onNewPosition(Position po) {
        // Not used
    }

    @Override
    public void onInitStateChanged() {
        // A null scan list rebuilds the list without any in-range highlighting.
        runOnUiThread(() -> updateBeaconViews(null));
    }

    private void updateBeaconViews(List<Beacon> recentlyScannesBeacons) {
        // While unbound nothing is drawn; onServiceConnected triggers the first real update.
        if (mBrinovoService == null) {
            return;
        }

        List<Beacon> allKnownBeacons = mBrinovoService.getAllKnownBeacons();
        // The adapter does the filtering and diffing; this call only hands over the service's
        // current state.
        mBeaconsAdapter.update(allKnownBeacons, mBrinovoService.getBeaconMetaData(), recentlyScannesBeacons, filterToUnseen);

        // The placeholder depends on the unfiltered list, so it stays hidden when the unseen-only
        // filter hides every beacon.
        ViewUtils.show(mNoBeaconsYet, allKnownBeacons.isEmpty());
        updateFooter();
    }

    /**
     * Loaded counts the adapter list, which is filtered when unseen-only is on; Seen counts
     * metadata entries; In range counts keys from the last scan. Example: 10 known beacons, 4 with
     * metadata, filter on: Loaded 6, Seen 4.
     */
    private void updateFooter() {
        if (mBrinovoService != null && mBeaconsAdapter != null) {
            mLoaded.setText(Integer.toString(mBeaconsAdapter.beacons.size()));
            mSeen.setText(Integer.toString(mBeaconsAdapter.metaData.size()));
            mInRange.setText(Integer.toString(mBeaconsAdapter.currentlySeenBeacons.size()));
        } else {
            mLoaded.setText("-");
            mSeen.setText("-");
            mInRange.setText("-");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder works because the binder comes from BrinovoService.
            mBrinovoService = ((BrinovoService.LocalBinder) service).getService();
            // From here on the service reports scans and init changes to this activity.
            mBrinovoService.setNvBrinovoInterface(BrinovoBeaconMonitoringActivity.this);
            runOnUiThread(() -> updateBeaconViews(null));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared; later updates return early until a reconnect.
            mBrinovoService = null;
        }
    };

    /**
     * The flag is set after the call and stays true, so repeated resumes do not bind again.
     */
    void doBindService() {
        if (!mIsServiceBound) {
            bindService(new Intent(this, BrinovoService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        mIsServiceBound = true;
    }

    void doUnbindService() {
        if (!mIsServiceBound) {
            return;
        }
        if (mBrinovoService != null) {
            // The listener is removed before unbinding, so no more callbacks reach this activity
            // once it is destroyed.
            mBrinovoService.setNvBrinovoInterface(null);
        }
        // unbindService is reached only when the flag shows an earlier bindService call.
        unbindService(mConnection);
        mIsServiceBound = false;
    }

    /**
     * Holds three snapshots (beacons, metadata by key, keys in the last scan) that update replaces
     * together.
     */
    private class BeaconsAdapter extends RecyclerView.Adapter<BeaconHolder> {
        List<Beacon> beacons = new ArrayList<>();
        /**
         * Keyed by BrinovoService.createMetaDataMapKey, the same key used to look up each row.
         */
        HashMap<String, BrinovoBeaconMetaData> metaData = new HashMap<>();
        HashSet<String> currentlySeenBeacons = new HashSet<>();

        @NonNull
        @Override
        public BeaconHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BeaconHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_brinovo_monitoring, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BeaconHolder holder, int position) {
            Beacon beacon = beacons.get(position);
            // The same key finds both the metadata and the in-range state for this row.
            String key = BrinovoService.createMetaDataMapKey(beacon);
            holder.bind(beacon, metaData.get(key), currentlySeenBeacons.contains(key));
        }

        @Override
        public int getItemCount() {
            return beacons == null ? 0 : beacons.size();
        }

        /**
         * The new lists are built and filtered first, then diffed against the old fields, and only
         * then swapped in. Each list is a fresh copy, so later changes to the service's
         * collections do not reach the adapter.
         */
        public void update(List<Beacon> allKnownBeacons, HashMap<String, BrinovoBeaconMetaData> metaData, List<Beacon> currentlySeenBeacons, boolean filterToUnseen) {
            final ArrayList<Beacon> nuBeacons = new ArrayList<>(allKnownBeacons);
            final HashMap<String, BrinovoBeaconMetaData> nuMetaData = new HashMap<>(metaData);
            final HashSet<String> nuCurrentlySeenBeacons = new HashSet<>();
            if (currentlySeenBeacons != null) {
                for (Beacon beacon : currentlySeenBeacons) {
                    nuCurrentlySeenBeacons.add(BrinovoService.createMetaDataMapKey(beacon));
                }
            }

            if (filterToUnseen) {
                // Walks backwards so removing index i does not shift entries not yet visited; with
                // entries A,B,C and B removed, C keeps its index.
                for (int i = nuBeacons.size() - 1; i >= 0; i--) {
                    String key = BrinovoService.createMetaDataMapKey(nuBeacons.get(i));
                    if (nuMetaData.containsKey(key)) {
                        nuBeacons.remove(i);
                    }
                }
            }

            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return beacons.size();
                }

                @Override
                public int getNewListSize() {
                    return nuBeacons.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    Beacon oldItem = beacons.get(oldItemPosition);
                    Beacon newItem = nuBeacons.get(newItemPosition);
                    // Identity is major plus minor; a name change counts as a content change, not
                    // as a new item.
                    return oldItem.getMajor() == newItem.getMajor() && oldItem.getMinor() == newItem.getMinor();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // With no service every item is reported unchanged, so only inserts, removals
                    // and moves are dispatched.
                    BrinovoService brinovoService = mBrinovoService;
                    if (brinovoService == null) {
                        return true;
                    }

                    Beacon oldBeacon = beacons.get(oldItemPosition);
                    String oldKey = BrinovoService.createMetaDataMapKey(oldBeacon);
                    BrinovoBeaconMetaData oldMeta = BeaconsAdapter.this.metaData.get(oldKey);
                    boolean oldSeen = BeaconsAdapter.this.currentlySeenBeacons.contains(oldKey);

                    Beacon newBeacon = nuBeacons.get(newItemPosition);
                    BrinovoBeaconMetaData newMeta = nuMetaData.get(oldKey);
                    boolean newSeen = nuCurrentlySeenBeacons.contains(oldKey);

                    // A row is redrawn when its name, its metadata or its in-range state differs.
                    if (!Objects.equals(oldBeacon.getName(), newBeacon.getName())) {
                        return false;
                    }
                    if (!Objects.equals(oldMeta, newMeta)) {
                        return false;
                    }
                    if (oldSeen != newSeen) {
                        return false;
                    }
                    return true;
                }
            });
            // Swapped after calculateDiff, which compares the new lists against these old fields,
            // and before dispatchUpdatesTo, so rebinding reads the new data.
            beacons = nuBeacons;
            BeaconsAdapter.this.metaData = nuMetaData;
            BeaconsAdapter.this.currentlySeenBeacons = nuCurrentlySeenBeacons;
            diffResult.dispatchUpdatesTo(BeaconsAdapter.this);
        }
    }

    private static class BeaconHolder extends RecyclerView.ViewHolder {
        private final ImageView statusIcon;
        private final TextView name;
        private final TextView major;
        private final TextView minor;
        private final TextView level;
        private final TextView mac;
        /**
         * Read by the click listener; null until the first bind, and the click does nothing then.
         */
        private Beacon boundBeacon;

        public BeaconHolder(@NonNull View itemView) {
            super(itemView);

            statusIcon = itemView.findViewById(R.id.statusIcon);
            name = itemView.findViewById(R.id.name);
            major = itemView.findViewById(R.id.major);
            minor = itemView.findViewById(R.id.minor);
            level = itemView.findViewById(R.id.level);
            mac = itemView.findViewById(R.id.mac);

            // Opens a map app at the beacon; lat 47.1, lng 8.5 and name A give the URI
            // geo:47.1,8.5?q=47.1,8.5(A).
            itemView.findViewById(R.id.backgroundButton).setOnClickListener(v -> {
                if(boundBeacon == null)
                    return;

                double lat = boundBeacon.getLatitude();
                double lng = boundBeacon.getLongitude();

                var intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + boundBeacon.getName() + ")"));
                minor.getContext().startActivity(intent);
            });
        }

        public void bind(Beacon beacon, BrinovoBeaconMetaData metaData, boolean currentlySeen) {
            this.boundBeacon = beacon;

            // Metadata exists only for beacons the service has seen, so its presence picks the
            // seen icon.
            statusIcon.setImageResource(metaData == null ? R.drawable.beaconstatus_notseen : R.drawable.beaconstatus_seen);
            name.setText(beacon.getName());
            major.setText(beacon.getMajor() + "");
            minor.setText(beacon.getMinor() + "");
            level.setText(beacon.getLevelNumber() + "");
            mac.setText(metaData == null ? "?" : metaData.macAddress);
            // Light green marks beacons in the latest scan; white is set otherwise, because
            // recycled holders keep their last colour.
            itemView.setBackgroundColor(currentlySeen ? 0xFFE6F6CD : 0xFFFFFFFF);
        }
    }
}
