/*
 * Shows Brinovo indoor-positioning state for testing: the current room and floor, the time of the
 * last fix, latitude and longitude, the init status and a list of scanned beacons sorted by name.
 * onResume binds to BrinovoService, and the connection callback registers this activity as the
 * INvBrinovo listener. Each listener callback routes its data into a view-update method that posts
 * the work with runOnUiThread. Position polling through LocationPollingService is switched on in
 * onResume and off in onPause. The binding lasts until onDestroy, which clears the listener before
 * unbinding.
 */
package ch.newvoice.mobicall.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.locationPolling.LocationPollingCommand;
import at.newvoice.mobicall.locationPolling.LocationPollingService;

import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.interfaces.INvBrinovo;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.BluetoothUtils;
import ch.newvoice.mobicall.util.StringUtils;

import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.venue.VenueLocation;
import com.brinovo.android.backspin.position.model.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test screen for Brinovo positioning. It receives location, position, beacon and init callbacks
 * through INvBrinovo once bound to BrinovoService.
 */
public class BrinovoPositionTestActivity extends AppCompatActivity implements INvBrinovo {
	/**
	 * Set by the connection callback and cleared on disconnect; while it is null, getStatusText
	 * reports "Not initialized".
	 */
	private BrinovoService mBrinovoService = null;
	/**
	 * Stops repeated onResume calls from binding twice; only doUnbindService resets it.
	 */
	private boolean mIsServiceBound = false;

	private TextView mRoomNameTv;
	private TextView mFloorNameTv;
	private TextView mLastUpdatedTv;
	private TextView mCoordinatesTv;
	private TextView mInitStatus;

	private View mNoKnownBeacons;
	/**
	 * updateBeaconsViews replaces its beacon list as a whole rather than editing it in place.
	 */
	private LastSeenBeaconsAdapter mLastSeenBeaconsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_brinovo);
		setTitle(getString(at.newvoice.mobilib.R.string.brinovo_activity_test_loc_sdk));
		init();
	}

	/**
	 * Must run before any update method, since those write into these view fields.
	 */
	private void init(){
		mFloorNameTv = (TextView) findViewById(R.id.brinovoFloorNameTV);
		mRoomNameTv = (TextView) findViewById(R.id.brinovoRoomNameTV);
		mLastUpdatedTv = (TextView) findViewById(R.id.brinovoLastUpdatedTV);
		mCoordinatesTv = (TextView) findViewById(R.id.brinovoCoordinatesTV);
		mInitStatus = (TextView) findViewById(R.id.brinovoInitStatusTV);
		mNoKnownBeacons = findViewById(R.id.brinovoNoBeaconsFound);
		mLastSeenBeaconsAdapter = new LastSeenBeaconsAdapter();
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.brinovoLastSeenBeacons);
		recyclerView.setAdapter(mLastSeenBeaconsAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The staleness check runs before binding, so an old location is replaced by the undefined
		// placeholder at once, and the coordinates read "-" until a position arrives.
		showUndefinedIfNeeded();
		BluetoothUtils.addLocationAndBluetoothViewFinderAndListeners(this);
		doBindService();
		updateInitStatusViews();
		updateCoordinatesViews(null);
		startPositionUpdating();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPositionUpdating();
	}

	/**
	 * If the polling singleton does not exist yet, the request is only logged and dropped, and
	 * nothing retries it until the next onResume.
	 */
	private void startPositionUpdating() {
		LocationPollingService locationPollingService = LocationPollingService.getInstance();
		if (locationPollingService == null) {
			L.e("Can not start position polling: No LocationPollingService available!");
			return;
		}
		locationPollingService.onNewLocalPollingCommand(new LocationPollingCommand(
				true, 9999, 8, 1));
	}

	/**
	 * Sends a disabled command with zero values so polling stops while the screen is not in the
	 * foreground.
	 */
	private void stopPositionUpdating() {
		LocationPollingService locationPollingService = LocationPollingService.getInstance();
		if (locationPollingService == null) {
			L.e("Can not start position polling: No LocationPollingService available!");
			return;
		}
		locationPollingService.onNewLocalPollingCommand(new LocationPollingCommand(
				false, 0, 0, 0));
	}

	@Override
	public void onNewBrinovoLocation(VenueLocation location) {
		updateLocationViews(location);
	}

	@Override
	public void onNewPosition(Position position) {
		updateCoordinatesViews(position);
	}

	@Override
	public void onBeaconsScanned(List<Beacon> beacons) {
		updateBeaconsViews(beacons);
	}

	@Override
	public void onInitStateChanged() {
		updateInitStatusViews();
	}

	/**
	 * Listener callbacks can arrive off the main thread, so every view update in this class is
	 * posted with runOnUiThread.
	 */
	private void updateInitStatusViews() {
		runOnUiThread(()-> mInitStatus.setText(getStatusText()));
	}

	private void updateLocationViews(final VenueLocation location) {
		runOnUiThread(() -> {
			String iLevelString;
			String iRoomName = null;

			// A null location shows placeholders. A non-null one writes its level number, and
			// writes the room name only when that is non-null, otherwise the previous room text
			// stays.
			if (location == null) {
				mRoomNameTv.setText("No room found");
				mFloorNameTv.setText("?");
			} else {
				iLevelString = "" + location.getLevelNumber();
				iRoomName = location.getName();

				if (mFloorNameTv != null) {
					mFloorNameTv.setText(iLevelString);
				}

				if (mRoomNameTv != null && iRoomName != null) {
					mRoomNameTv.setText(iRoomName);
				}
			}

			// The time comes from BrinovoService's static last-known timestamp, not from the
			// location passed in, so it is refreshed even for null or placeholder locations.
			if (mLastUpdatedTv != null) {
				String timeString = StringUtils.timestampToString(BrinovoService.getLastKnownLocationTimestamp());
				mLastUpdatedTv.setText(timeString);
			}
		});
	}

	private void updateCoordinatesViews(final Position position) {
		runOnUiThread(()->{
			if (mCoordinatesTv == null) {
				return;
			}

			if (position == null) {
				mCoordinatesTv.setText("-");
			} else {
				mCoordinatesTv.setText(position.getLatitude() + ",\n" + position.getLongitude());
			}
		});
	}

	private CharSequence getStatusText() {
		StringBuilder sb = new StringBuilder();
		// Needs both a bound service and the service's static started flag. After a disconnect,
		// mBrinovoService is null, so this reads "Not initialized" even if the service is still
		// started.
		if (mBrinovoService == null || !BrinovoService.isServiceStarted()) {
			sb.append("Not initialized");
		} else {
			sb.append("Scanning: Active").append("\n");
			sb.append("RootVenue: ").append(mBrinovoService.brinovoRootVenue).append("\n");
			sb.append("Venues loaded: ").append(mBrinovoService.getVenues().size()).append("\n");
			sb.append("Beacons registered: ").append(mBrinovoService.getBrinovoBeaconCount());
		}
		return sb.toString();
	}

	private void showUndefinedIfNeeded() {
		// The threshold is stored in minutes as a string preference; the default "10" gives 10 *
		// 60 * 1000 = 600000 ms. A stored value that is not an integer makes parseInt throw.
		int showUndefinedLocAfterXMins = Integer.parseInt(NApplication.getApplicationSharedPreferences()
				.getString("showUndefinedLocAfterXMins", "10"));
		if (System.currentTimeMillis() > BrinovoService.getLastKnownLocationTimestamp() + showUndefinedLocAfterXMins * 60 * 1000) {
			// When the last fix is older than the threshold, a placeholder location named with the
			// localized "undefined" string goes through the normal location update path.
			updateLocationViews(new VenueLocation(0, "", 0, true, "",
					getResources().getString(at.newvoice.mobilib.R.string.fvd_undefined),
					Collections.emptyList(), Collections.emptyList()));
		}
	}

	private void updateBeaconsViews(final List<Beacon> beacons){
		runOnUiThread(()->{
			// The list is copied so that sorting never reorders the caller's list; names are
			// compared without regard to case.
			List<Beacon> list = new ArrayList<>(beacons);
			Collections.sort(list, (b1, b2) -> String.CASE_INSENSITIVE_ORDER.compare(b1.getName(), b2.getName()));
			// The "no beacons" view is visible only for an empty scan.
			mNoKnownBeacons.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			mLastSeenBeaconsAdapter.beacons = list;
			mLastSeenBeaconsAdapter.notifyDataSetChanged();
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

	void doBindService() {
		if (!mIsServiceBound) {
			Intent intent = new Intent(this, BrinovoService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

		// Set even when the service was already bound, so one doUnbindService call fully resets
		// the state.
		mIsServiceBound = true;
	}

	void doUnbindService() {
		if (mIsServiceBound) {
			// A null service (for example after a disconnect) skips clearing the listener, but the
			// connection is still unbound.
			if (mBrinovoService != null) {
				mBrinovoService.setNvBrinovoInterface(null);
			}

			unbindService(mConnection);
			mIsServiceBound = false;
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only for the in-process LocalBinder that BrinovoService returns.
			BrinovoService.LocalBinder binder = (BrinovoService.LocalBinder) service;
			// After registering, the views are filled from the last known location, if any. The
			// staleness check can then overwrite them with the undefined placeholder, and the
			// status is refreshed against the now-bound service.
			mBrinovoService = binder.getService();
			mBrinovoService.setNvBrinovoInterface(BrinovoPositionTestActivity.this);
			VenueLocation location = mBrinovoService.getLastKnownVenueLocation();
			if (location != null) {
				updateLocationViews(location);
			}
			showUndefinedIfNeeded();
			updateInitStatusViews();
			updateCoordinatesViews(null);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is dropped; mIsServiceBound stays true, so doBindService will not
			// rebind until doUnbindService has run.
			mBrinovoService = null;
		}
	};

	private static class LastSeenBeaconsAdapter extends RecyclerView.Adapter<LastSeenBeaconHolder> {
		List<Beacon> beacons = new ArrayList<>();

		@Override
		public LastSeenBeaconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_brinovo_beacon, parent, false);
			return new LastSeenBeaconHolder(view);
		}

		@Override
		public void onBindViewHolder(LastSeenBeaconHolder holder, int position) {
			holder.bind(beacons.get(position));
		}

		@Override
		public int getItemCount() {
			// A null list counts as empty.
			return beacons == null ? 0 : beacons.size();
		}
	}

	private static class LastSeenBeaconHolder extends RecyclerView.ViewHolder {
		private final TextView name;
		private final TextView major;
		private final TextView minor;
		private final TextView level;
		private final TextView lat;
		private final TextView lon;

		public LastSeenBeaconHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
			major = (TextView) itemView.findViewById(R.id.major);
			minor = (TextView) itemView.findViewById(R.id.minor);
			level = (TextView) itemView.findViewById(R.id.level);
			lat = (TextView) itemView.findViewById(R.id.lat);
			lon = (TextView) itemView.findViewById(R.id.lon);
		}

		/**
		 * Numbers are concatenated with "" so that setText receives a String, because an int
		 * argument would be read as a string resource id.
		 */
		public void bind(Beacon beacon) {
			name.setText(beacon.getName());
			major.setText("" + beacon.getMajor());
			minor.setText("" + beacon.getMinor());
			level.setText(""+beacon.getLevelNumber());
			lat.setText("" + beacon.getLatitude());
			lon.setText("" + beacon.getLongitude());
		}
	}


}
