package at.newvoice.mobicall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.beacon.format.NVBeacon;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.net.NetUtil;

import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.interfaces.IBrinovoDetermine;
import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.BluetoothUtils;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Test screen that appends each beacon batch from BrinovoService to a per-device text file for a
 * timed window, then vibrates once when the window ends.
 */
public class BrinovoDevicesTestActivity extends OrientedActivity implements IBrinovoDetermine {

    private boolean mIsServiceBound = false;
    private BrinovoService mBrinovoService;
    private boolean mIsScanning = false;
    /**
     * Timeframe in seconds; -1 means unset. A failed parse resets it to -1, so a bad entry is
     * rejected.
     */
    private int mTimeframe = -1;
    /**
     * End of the scan window in epoch milliseconds; 0 means no window is open.
     */
    private long mScanUntilTimestamp = 0;
    // Tags
    private String mScanId_KEY = "fvdDeviceScanId";

    // Local objects
    private SharedPreferences mSharedPref;
    private Vibrator mVibrator;
    private EditText mTimeframeEditText;
    private TextView mScanningTextView;
    private EditText mFilenameEditText;
    private Button mStartButton;
    private Button mStopButton;

    private boolean mVibrate = false;

    /**
     * Batch counter written on every row; reset to 0 when a scan ends.
     */
    int mCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brinovo_devices_test);

        // Get SharedPreferences, so data can be saved correctly.
        mSharedPref = NApplication.getApplicationSharedPreferences();

        // Get vibrator
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Get TextView and EditTexts
        mScanningTextView = (TextView) findViewById(R.id.fvd_device_scanning_left);
        mTimeframeEditText = (EditText) findViewById(R.id.fvd_device_timeframe);
        mFilenameEditText = (EditText) findViewById(R.id.fvd_device_filename);

        // Get Buttons
        mStartButton = (Button) findViewById(R.id.startButton);
        mStopButton = (Button) findViewById(R.id.stopButton);

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mFilenameEditText == null || mFilenameEditText.getText().toString().isEmpty()
                        || mTimeframeEditText == null || mTimeframeEditText.getText().toString().isEmpty()) {
                    Toast.makeText(BrinovoDevicesTestActivity.this, "Please check filename or timeframe!", Toast.LENGTH_SHORT).show();
                } else {
                    // Get timeframe and store it
                    String timeframeString = mTimeframeEditText.getText().toString();
                    try {
                        mTimeframe = Integer.parseInt(timeframeString);
                    } catch (Exception e) {
                        Log.e("FVD", "Error parsing string to double in BrinovoDevicesTestActivity!");
                        mTimeframe = -1;
                    }

                    if (mTimeframe > 0) {
                        mIsScanning = true;
                        // Each started scan gets a new ID. With 4 stored, the idle label shows 5,
                        // and after pressing start the stored value and the scanning label both
                        // read 5.
                        mSharedPref.edit().putInt(mScanId_KEY, mSharedPref.getInt(mScanId_KEY, 0) + 1).apply();
                        // Seconds to milliseconds: a timeframe of 30 ends the window 30000 ms from
                        // now.
                        mScanUntilTimestamp = System.currentTimeMillis() + mTimeframe * 1000;
                    } else {
                        Toast.makeText(BrinovoDevicesTestActivity.this, "Please set another timeframe. " + mTimeframe +
                                " is too low!", Toast.LENGTH_SHORT).show();
                        mIsScanning = false;
                    }
                }
                updateViewsNow();
            }
        });

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopScanning();
            }
        });
    }

    /**
     * Only the flag is cleared here. The next beacon callback takes the reset branch, which clears
     * the timestamp and vibrates if beacons arrived during the scan.
     */
    private void stopScanning(){
        mIsScanning = false;
        updateAllViewsState(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        BluetoothUtils.addLocationAndBluetoothViewFinderAndListeners(this);

        doBindService();
        updateViewsNow();
    }

    @Override
    public void onNearestBeaconFound(ArrayList<NVBeacon> beacons) {
        // The window is checked only when a callback arrives, so the end of a scan is noticed at
        // the first callback after the deadline.
        if (mIsScanning && mScanUntilTimestamp > System.currentTimeMillis() ) {
            // Only write if filename is set
            if (mFilenameEditText != null && !mFilenameEditText.getText().toString().isEmpty()
                    && mTimeframeEditText != null && !mFilenameEditText.getText().toString().isEmpty()) {
                // Get filename (make it per device per ScanID)
                String filename = mFilenameEditText.getText().toString() + "_" + Build.DEVICE + ".txt";
                // The ID was already incremented at start, so rows carry the current scan's ID.
                int scanId_value = mSharedPref.getInt(mScanId_KEY, 0);

                int beacon_count = beacons.size();

                // Incremented once per callback, so all beacons from one batch share a counter
                // value. An empty batch writes no rows but still advances it.
                mCounter++;

                for (int i = 0; i < beacon_count; i++) {
                    NVBeacon curBeacon = beacons.get(i);

                    //scanId; counter; current_timestamp; beaconMac; beaconId1; beaconId2; beaconId3; batterylevel; rssi; discoveryTimestamp
                    String dataToWrite = scanId_value + // current scan id
                            ";" + mCounter + // counter for iteration of beacons
                            ";" + StringUtils.timestampToString(System.currentTimeMillis()) + // the current time
                            ";" + curBeacon.getBluetoothAddress() + // MAC address
                            ";" + curBeacon.getId1() +
                            ";" + curBeacon.getId2() +
                            ";" + curBeacon.getId3() +
                            ";" + curBeacon.getBatteryPercentage() +
                            ";" + curBeacon.getRssi() + // Current RSSI
                            ";" + curBeacon.getDiscoveryTime() +
                            ";\n";

                    writeLogsForBrinovoMeasurements(filename, dataToWrite);
                }
            }

            // Vibrate
            mVibrate = true;

        } else {
            // Vibrate to reset
            if(mVibrate){
                // mVibrate is set on every in-window callback and cleared here, so one finished
                // scan vibrates only once.
                if(mVibrator != null){
                    // Vibrate for 2 sec
                    mVibrator.vibrate(2000);
                }
                mVibrate = false;
            }

            mCounter = 0;

            mIsScanning = false;
            mScanUntilTimestamp = 0;
            updateViewsNow();
        }
    }

    @Override
    public void onNewMeasurement(NVBeacon beacon) {
        // not beeing used atm
    }

    /**
     * Update the scan state text and the enabled state of the views
     */
    private void updateViewsNow(){
        if(mScanningTextView != null){
            if (mIsScanning) {
                String text = "Scanning with Scan ID: " + mSharedPref.getInt(mScanId_KEY, 0);
                mScanningTextView.setText(text);
            } else {
                String text = "Scan ID: " + (mSharedPref.getInt(mScanId_KEY, 0) + 1) + " is waiting to be performed!";
                mScanningTextView.setText(text);
            }
        }

        // Set all views, only to be available to start, when scanning is not running
        if(mScanUntilTimestamp > System.currentTimeMillis() ){
            // Enabled state follows the deadline rather than mIsScanning, so inputs stay locked
            // until the window has passed.
            updateAllViewsState(true);
        } else {
            updateAllViewsState(false);
        }
    }

    private void updateAllViewsState(boolean isScanningNow){
        if(mTimeframeEditText != null){
            mTimeframeEditText.setEnabled(!isScanningNow);
        }
        if(mFilenameEditText != null){
            mFilenameEditText.setEnabled(!isScanningNow);
        }
        if(mStartButton != null){
            mStartButton.setEnabled(!isScanningNow);
        }
        if(mStopButton != null){
            mStopButton.setEnabled(isScanningNow);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        doUnbindService();

        mCounter = 0;
        mIsScanning = false;
        mScanUntilTimestamp = 0;
        mTimeframe = -1;

        if(mBrinovoService != null){
            // The service reference outlives the unbind, so the callback is cleared to stop it
            // from calling into a destroyed activity.
            mBrinovoService.setFvdDetermineInterface2((IBrinovoDetermine) null);
        }
    }

    /*
    * Method for writing logs for Brinovo measurements
    * Write some details to separated files.
    * */
    public void writeLogsForBrinovoMeasurements(String filename, String text) {
        // Find the root of the external storage.
        File root = new File(Environment.getExternalStorageDirectory(), "");
        File tracesDir = root; // this is the location in which you want to put your app folder
        if (!tracesDir.exists()) {
            boolean success = tracesDir.mkdirs();
            if (!success) {
                Log.e("FVD", "Could not create file for Brinovo Device test!");
            }
        }
        File gpxfile = new File(tracesDir, "/" + filename);


        // Create a new (or open existing) file with  filename - and write to that file.
        String path = Environment.getExternalStorageDirectory().getPath();
        // The file sits in the external storage root. The name carries Build.DEVICE, so "run1" on
        // device "x" becomes "run1_x.txt", and files from several devices do not collide.
        String accel_full_path = path + "/" + filename;
        NetUtil.writeAppendToTempFile(text.getBytes(), accel_full_path);
    }

    void doBindService() {
        // Guards against binding twice, since onResume runs on every return to the screen. The
        // binding is released only in onDestroy.
        if (!mIsServiceBound)
            bindService(new Intent(this,
                    BrinovoService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsServiceBound = true;
    }

    void doUnbindService() {
        if (mIsServiceBound) {
            unbindService(mConnection);
            mIsServiceBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // Get current object that will be used for communication
            mBrinovoService = ((BrinovoService.LocalBinder) iservice).getService();

            // Set this class as implementation for pass-through via interface
            mBrinovoService.setFvdDetermineInterface2(BrinovoDevicesTestActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
}
