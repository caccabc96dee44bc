/*
 * Test screen for beacon measurements, where the user picks a test number, a position number and a
 * scan count from three spinners holding 1 to 100. Start begins a continuous measurement, Stop
 * ends it and sends the data, and Single asks for one scan. Scan state lives in public static
 * fields, so any class can read it and it outlives the activity. The activity binds to MobiService
 * for sending. A SEND_SINGLE_BEACON_SCAN broadcast, received only while resumed, ends a single
 * scan and triggers the send. After each successful send the position spinner moves on by one.
 */
package ch.newvoice.mobicall.beacon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobilib.R;

public class FloorBeaconActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Broadcast action this screen listens for while resumed; on receipt single-scan mode ends and
	 * the collected data is sent.
	 */
	public static final String SEND_SINGLE_BEACON_SCAN = "SEND_SINGLE_BEACON_SCAN";
    /**
     * True between Start and Stop; sendBeaconsToServer calls sendAntennaInformation only while
     * this is true.
     */
    public static boolean sendBeaconMeasurements;
    /**
     * Set by the Single button and by sendAllClientInfoToServer; cleared by the
     * SEND_SINGLE_BEACON_SCAN broadcast and in onDestroy.
     */
    public static boolean singleScan;

	public static int currentScanCounter;					// values measurement test
	public static int totalScans;												// variables for total beacon measuremnts
	public static String measurementPosition;							// Format: "Test.position"
	
	Button mBtnSingleBeaconScan;
	Button mBtnStartBeaconScan;
	Button mBtnStopBeaconScan;
	TextView mTvScanStatus;
	Spinner mSpinScanPosition;
	Spinner mSpinTestNr;
	Spinner mSpinScanCounter;
	
    MobiService m_mobiService;
    boolean m_IsBound = false;

    /**
     * Uses exact equality, e.g. with totalScans 3 this is true only when the counter is exactly 3;
     * this class only resets the counter to 0 and never increments it.
     */
    public static boolean isScanningCountFinished()
	{
    	return currentScanCounter == totalScans;    	
    }

    @Override public void onClick(View v)
	{
		if(v.getId() == mBtnStartBeaconScan.getId()){
			sendBeaconMeasurements = true;
			measurementPosition = mSpinTestNr.getSelectedItem().toString() + "." + mSpinScanPosition.getSelectedItem().toString();	// buttonStart		- Permanent client tests
			updateScanStatusTv(getResources().getString(R.string.floor_beacon_act_scanning), Color.YELLOW);
			setButtonStates(false,false,true);
		}
        else if(v.getId() == mBtnStopBeaconScan.getId()){
			// Sends before clearing the flag, because sendBeaconsToServer only transmits antenna
			// information while sendBeaconMeasurements is still true.
			sendBeaconsToServer();
			sendBeaconMeasurements = false;
			setButtonStates(true,true,false);
		}
        else if(v.getId() == mBtnSingleBeaconScan.getId()){
            // All three buttons are disabled here and are enabled again only when the
            // SEND_SINGLE_BEACON_SCAN broadcast arrives.
            singleScan = true;
            measurementPosition = mSpinTestNr.getSelectedItem().toString() + "." + mSpinScanPosition.getSelectedItem().toString();    // buttonSingle	- Single in position scan
			updateScanStatusTv(getResources().getString(R.string.floor_beacon_act_scanning), Color.YELLOW);
			setButtonStates(false, false, false);
        }
	}

	/**
	 * Changes only static state and touches no views, so it can run without an instance; it labels
	 * the measurement "OnTaeLaunch" and requests 3 scans.
	 */
	public static void sendAllClientInfoToServer(){
    	singleScan = true;
	    measurementPosition = "OnTaeLaunch";
	    totalScans = 3;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action == null) {
				return;
			}

			switch (action) {
				case SEND_SINGLE_BEACON_SCAN:
					// Flag and counter are cleared before sending; sendBeaconsToServer then nulls
					// measurementPosition, and Single and Start are enabled again.
					singleScan = false;
					currentScanCounter = 0;
					sendBeaconsToServer();
					setButtonStates(true, true, false);
					break;
			}
		}
	};

	@Override protected void onResume()
	{
		super.onResume();
		doBindService();
		// Registered in onResume and unregistered in onPause, so a broadcast sent while paused is
		// not delivered and a pending single scan is only sent from onDestroy.
		registerReceiver(receiver, new IntentFilter(SEND_SINGLE_BEACON_SCAN));
	}

	@Override protected void onPause()
	{
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(at.newvoice.mobicall.R.layout.activity_floor_beacon);
		init();

		mSpinTestNr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// A new test number resets the position to the first item, so picking test 5 gives
				// a label such as "5.1"; pos is zero-based, hence the +1.
				mSpinScanPosition.setSelection(0);
				measurementPosition = (pos + 1) + "." + mSpinScanPosition.getSelectedItem().toString();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		mSpinScanPosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Index pos holds the value pos + 1, so choosing index 6 yields "<test>.7".
				measurementPosition = mSpinTestNr.getSelectedItem().toString() + "." + (pos + 1);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
		
		mSpinScanCounter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// The spinner shows pos + 1 at index pos, so totalScans equals the number shown,
				// between 1 and 100.
				totalScans = pos + 1;
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		doUnbindService();
        // Pending continuous or single-scan data is sent before the static state is reset below.
        if(singleScan || sendBeaconMeasurements){
            sendBeaconsToServer();
        }

		// Reset values (because made them static)
		sendBeaconMeasurements = false;
		measurementPosition = null;
		singleScan = false;
		currentScanCounter = 0;
	}

	private void updateScanStatusTv(String text, int color)
	{
		mTvScanStatus.setText(text);
		mTvScanStatus.setBackgroundColor(color);
	}

	/**
	 * Advances the position by one and wraps from the last item to the first, e.g. index 99 (label
	 * 100) goes back to index 0 (label 1).
	 */
	private void increaseSpinnerSelection()
	{
		if (mSpinScanPosition.getSelectedItemPosition() < mSpinScanPosition.getAdapter().getCount() - 1) {
			mSpinScanPosition.setSelection(mSpinScanPosition.getSelectedItemPosition() + 1);
		}
		else {
			mSpinScanPosition.setSelection(0);
		}
	}

	/**
	 * If the service is bound and connected to a server, status turns green and the position
	 * advances, with antenna data sent only in continuous mode; otherwise status turns red and
	 * BeaconService.mMeasurementScanHistories is cleared, dropping the collected scans.
	 */
	private void sendBeaconsToServer()
	{
		if (m_mobiService != null) {
			if (m_mobiService.isConnectedToAnyServer()) {
                if (sendBeaconMeasurements) {
                    m_mobiService.sendAntennaInformation();
				}

				updateScanStatusTv(getResources().getString(R.string.floor_beacon_act_sent), Color.GREEN);
				increaseSpinnerSelection();
			}
			else {
				updateScanStatusTv(getResources().getString(R.string.floor_beacon_act_not_sent), Color.RED);
				BeaconService.mMeasurementScanHistories.clear();
			}
		}
		else {
			updateScanStatusTv(getResources().getString(R.string.floor_beacon_act_not_sent), Color.RED);
			BeaconService.mMeasurementScanHistories.clear();
		}
		// Cleared in every branch, so each measurement needs a fresh label from a button or
		// spinner.
		measurementPosition = null;
	}

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Held until disconnect; sendBeaconsToServer treats a null reference as "not sent".
			m_mobiService = ((MobiService.LocalBinder)binder).getService();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			m_mobiService = null;
		}
	};

    void doBindService()
    {
		Intent i = new Intent(this, MobiService.class);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        m_IsBound = true;
    }

	void doUnbindService()
	{
		if (m_IsBound) {
			unbindService(mConnection);
			m_IsBound = false;
		}
	}
	
    /**
     * The parameter names shadow the static fields; here they are only the enabled states of the
     * three buttons.
     */
    private void setButtonStates(boolean singleScan, boolean startScan, boolean stopScan)
	{
		mBtnSingleBeaconScan.setEnabled(singleScan);
		mBtnStartBeaconScan.setEnabled(startScan);
		mBtnStopBeaconScan.setEnabled(stopScan);
    }

	private void init()
	{
		mBtnSingleBeaconScan = findViewById(at.newvoice.mobicall.R.id.btnSingleBeaconScan);
		mBtnStartBeaconScan  = findViewById(at.newvoice.mobicall.R.id.btnStartBeaconScan);
        mBtnStopBeaconScan   = findViewById(at.newvoice.mobicall.R.id.btnStopBeaconScan);
		mTvScanStatus		 = findViewById(at.newvoice.mobicall.R.id.tvScanStatus);

		mSpinScanPosition = findViewById(at.newvoice.mobicall.R.id.spinnerScanPosition);
		mSpinTestNr       = findViewById(at.newvoice.mobicall.R.id.spinnerScanTestNr);
		mSpinScanCounter  = findViewById(at.newvoice.mobicall.R.id.spinnerScanCount);

        mBtnSingleBeaconScan.setOnClickListener(this);
        mBtnStartBeaconScan.setOnClickListener(this);
        mBtnStopBeaconScan.setOnClickListener(this);

		// Index i holds i + 1, giving 1 to 100; the spinner listeners rely on this to turn
		// positions into labels.
		Integer positionNumbersArray[] = new Integer[100];

		for (int i = 1; i <= positionNumbersArray.length; i++) {
			positionNumbersArray[i-1] = i;
		}

		ArrayAdapter <Integer> positionNumbersAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, positionNumbersArray);

		mSpinTestNr.setAdapter(positionNumbersAdapter);
		mSpinScanPosition.setAdapter(positionNumbersAdapter);
		// One adapter serves all three spinners, so each offers the same 1 to 100 range.
		mSpinScanCounter.setAdapter(positionNumbersAdapter);

		// Built from the default selections, so the initial label is "1.1".
		measurementPosition = mSpinTestNr.getSelectedItem().toString() + "." + mSpinScanPosition.getSelectedItem().toString();
		updateScanStatusTv(getResources().getString(R.string.floor_beacon_act_stopped), Color.RED);
		// Initial stopped state: Single and Start enabled, Stop disabled.
		setButtonStates(true, true, false);
	}
}
