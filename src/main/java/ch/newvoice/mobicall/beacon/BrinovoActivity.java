/*
 * Shows the floor number, room name and last-update time of a venue location in three text views.
 * The activity binds to BrinovoService on resume. Once connected, it registers itself as the
 * service's INvBrinovo callback and at once shows the service's last known location, if there is
 * one. Later locations arrive through onNewBrinovoLocation and are posted to the UI thread. The
 * other callbacks do nothing, and the service is unbound in onDestroy.
 */
package ch.newvoice.mobicall.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.interfaces.INvBrinovo;
import ch.newvoice.mobicall.util.BluetoothUtils;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.venue.VenueLocation;
import com.brinovo.android.backspin.position.model.Position;

import java.util.List;

/**
 * Test screen that shows the latest Brinovo venue location. Once bound, it registers itself with
 * BrinovoService as the listener for new locations.
 */
public class BrinovoActivity extends AppCompatActivity implements INvBrinovo
{
	/**
	 * Set only while connected; onServiceDisconnected clears it, which is why setDataToViews
	 * checks it before reading the timestamp.
	 */
	private BrinovoService mBrinovoService = null;
	private boolean mIsServiceBound = false;
	private TextView mFloorNameTv;
	private TextView mRoomNameTv;
	private TextView mLastUpdatedTv;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_brinovo);
		setTitle(getString(at.newvoice.mobilib.R.string.brinovo_activity_test_loc_sdk));
		init();
	}

	private void init()
	{
		mFloorNameTv = findViewById(R.id.brinovoFloorNameTV);
		mRoomNameTv = findViewById(R.id.brinovoRoomNameTV);
		mLastUpdatedTv = findViewById(R.id.brinovoLastUpdatedTV);
	}

	@Override
	public void onNewBrinovoLocation(VenueLocation location)
	{
		setDataToViews(location);
	}

	@Override
	public void onNewPosition(Position nvPosition)
	{
	}

	@Override
	public void onInitStateChanged()
	{
	}

	@Override
	public void onBeaconsScanned(List<Beacon> scannedBeacons)
	{
	}

	private void setDataToViews(final VenueLocation venueLocation)
	{
		// The service calls onNewBrinovoLocation, so views are updated through runOnUiThread
		// whichever thread that call arrives on.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Concatenating with "" turns the level number into text, e.g. level 3 becomes
				// "3"; passing the int straight to setText would be read as a resource id.
				String floorNo = venueLocation.getLevelNumber() + "";
				String roomName = venueLocation.getName();

				if (mFloorNameTv != null) {
					mFloorNameTv.setText(floorNo);
				}

				// A null room name leaves the previously shown name in place instead of blanking
				// the view.
				if (mRoomNameTv != null && roomName != null) {
					mRoomNameTv.setText(roomName);
				}

				// The time shown comes from the service, not from the location object, so without
				// a connected service the label keeps its old value.
				if (mLastUpdatedTv != null && mBrinovoService != null) {
					mLastUpdatedTv.setText(StringUtils.timestampToString(mBrinovoService.getLastKnownLocationTimestamp()));
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		BluetoothUtils.addLocationAndBluetoothViewFinderAndListeners(this);
		doBindService();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		doUnbindService();
	}

	/**
	 * Binds at most once: later onResume calls find the flag set and skip bindService, and the
	 * flag stays set until doUnbindService clears it.
	 */
	void doBindService()
	{
		if(!mIsServiceBound){
			Intent i = new Intent(this, BrinovoService.class);
			bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		}
		mIsServiceBound = true;
	}

	void doUnbindService()
	{
		if (mIsServiceBound) {
			unbindService(mConnection);
			mIsServiceBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			mBrinovoService = ((BrinovoService.LocalBinder) binder).getService();
			// Registering first lets later locations reach onNewBrinovoLocation; the cached
			// location is then shown so the screen is not empty until the next update.
			mBrinovoService.setNvBrinovoInterface(BrinovoActivity.this);
			VenueLocation lastKnownVenueLocation = mBrinovoService.getLastKnownVenueLocation();
			if(lastKnownVenueLocation != null){
				setDataToViews(lastKnownVenueLocation);
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// With the reference cleared, setDataToViews still fills floor and room but skips the
			// timestamp.
			mBrinovoService = null;
		}
	};
}
