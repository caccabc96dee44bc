/*
 * Records beacon reports from BrinovoService to a text file in the app cache during a timed run.
 * On resume the activity binds to the service, which then receives this activity as its listener.
 * Start checks the filename and a timeframe in seconds, increments a stored scan id and sets an
 * end time. Each onNearestBeaconFound call inside that window raises mCounter and appends one row
 * per beacon. The first call after the window ends, or after Stop clears the scanning flag,
 * vibrates if any earlier call fell inside the window, resets the run state and refreshes the
 * views.
 */
package at.newvoice.mobicall.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.net.NetUtil;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.interfaces.IBrinovoListener;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.BluetoothUtils;
import ch.newvoice.mobicall.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Test screen that writes the beacons reported by BrinovoService to a cache file during a timed
 * run. Each row is tagged with a run id and a callback counter.
 */
public class BrinovoDevicesTestActivity extends OrientedActivity implements IBrinovoListener {

    private SharedPreferences mSharedPref;
    private boolean mIsServiceBound = false;
    private BrinovoService mBrinovoService;
    private boolean mIsScanning = false;
    /**
     * -1 means no valid timeframe, so an entry that is not a number falls into the "too low"
     * branch.
     */
    private int mTimeframe = -1;
    /**
     * End of the current run in epoch milliseconds; 0 means no run. Callbacks and view updates
     * compare it with the current time.
     */
    private long mScanUntilTimestamp = 0;
    /**
     * Key of the run counter in shared preferences. The counter is only read and incremented, so
     * ids keep rising across restarts.
     */
    private String mScanId_KEY = "fvdDeviceScanId";

    private TextView mScanningTextView;
    private Button mStartButton, mStopButton;
    private EditText mTimeframeEditText, mFilenameEditText;
    private Vibrator mVibrator;
    /**
     * Set by every callback inside the run window, so the first callback after it knows to vibrate
     * once.
     */
    private boolean mVibrate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brinovo_devices_test);

        mSharedPref = NApplication.getApplicationSharedPreferences();
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mScanningTextView = (TextView)findViewById(R.id.fvd_device_scanning_left);
        mTimeframeEditText = (EditText)findViewById(R.id.fvd_device_timeframe);
        mFilenameEditText = (EditText)findViewById(R.id.fvd_device_filename);

        mStartButton = (Button)findViewById(R.id.startButton);
        mStopButton = (Button)findViewById(R.id.stopButton);

        mStartButton.setOnClickListener((view -> {
            // Both fields must be non-empty before parsing; otherwise the run state is left alone
            // and only a toast appears.
            if(mFilenameEditText!=null && !mFilenameEditText.getText().toString().isEmpty() && mTimeframeEditText!=null && !mTimeframeEditText.getText().toString().isEmpty()) {
                String timeframeString = mTimeframeEditText.getText().toString();
                try {
                    // The entry is read as whole seconds. A non-number, zero or a negative value
                    // leaves the run off. For example, "30" gives an end time 30000 ms from now.
                    mTimeframe = Integer.parseInt(timeframeString);
                } catch (Exception e) {
                    mTimeframe = -1;
                    L.e("FVD","Error parsing string to double in BrinovoDevicesTestActivity!");
                }
                if (mTimeframe > 0) {
                    mIsScanning = true;
                    SharedPreferences.Editor editor = mSharedPref.edit();
                    // The new scan id is stored before any row is written, so this run's rows
                    // carry the incremented id that onNearestBeaconFound reads back.
                    editor.putInt(mScanId_KEY, mSharedPref.getInt(mScanId_KEY, 0) + 1).apply();
                    // The 1000L operand makes the multiplication long, so large timeframes do not
                    // overflow int.
                    mScanUntilTimestamp = System.currentTimeMillis() + (mTimeframe * 1000L);
                } else {
                    Toast.makeText(this,"Please set another timeframe. "+mTimeframe+" is too low!",Toast.LENGTH_SHORT).show();
                    mIsScanning = false;
                }
            } else {
                Toast.makeText(this,"Please check filename or timeframe!",Toast.LENGTH_SHORT).show();
            }
            // Refreshes the status text, and enables Stop only if the end time lies in the future.
            updateViewsNow();
        }));

        mStopButton.setOnClickListener((view -> stopScanning()));
    }

    private void stopScanning() {
        mIsScanning = false;
        // Only the flag and the buttons change here. mScanUntilTimestamp keeps its value until the
        // next service callback resets it.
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
        // mIsServiceBound guards against binding again on later resumes.
        doBindService();
        updateViewsNow();
    }

    @Override
    public void onNearestBeaconFound(ArrayList<Beacon> list) {
        // A callback counts as part of the run only while the flag is set and the end time has not
        // passed; every other callback takes the reset branch.
        if(mIsScanning && mScanUntilTimestamp > (System.currentTimeMillis())) {
            if(mFilenameEditText!=null && !mFilenameEditText.getText().toString().isEmpty() && mTimeframeEditText!=null && !mFilenameEditText.getText().toString().isEmpty()) {
                // Build.DEVICE is appended to the name, so "run1" on device "abc" is written to
                // "run1_abc.txt".
                String filename = mFilenameEditText.getText().toString() + "_"+Build.DEVICE+".txt";
                int id = mSharedPref.getInt(mScanId_KEY, 0);
                // mCounter numbers the callbacks within a run, starting at 1; all beacons from one
                // callback share the same number.
                mCounter++;
                for(int i = 0; i < list.size(); i++) {
                    Beacon currentBeacon = list.get(i);
                    // Row fields are scan id, callback number, time, MAC, UUID, major, minor,
                    // battery percentage, latest RSSI and latest scan time, each followed by a
                    // semicolon, with a newline at the end.
                    String textForCurrentBeacon = id+";"+mCounter+";"+StringUtils.timestampToString(System.currentTimeMillis())+";"+ currentBeacon.macAddress +";"+ currentBeacon.uuid +";"+ currentBeacon.getMajor() +";"+ currentBeacon.getMinor() +";"+ currentBeacon.getBatteryPercentage() +";"+ currentBeacon.getLatestRssi() +";"+ currentBeacon.getLatestScanTime() +";\n";
                    writeLogsForBrinovoMeasurements(filename, textForCurrentBeacon);
                }
            }
            mVibrate = true;
        } else {
            // The 2000 ms vibration happens only on the first callback after a run, because
            // mVibrate is cleared right after.
            if(mVibrate && mVibrator!=null) {
                mVibrator.vibrate(2000);
            }
            mVibrate = false;
            mCounter = 0;
            mIsScanning = false;
            mScanUntilTimestamp = 0;
            updateViewsNow();
        }
    }

    @Override
    public void onNewMeasurement(Beacon newBeacon) {

    }

    private void updateViewsNow() {
        if(mScanningTextView!=null) {
            if(mIsScanning) {
                String scanningText = "Scanning with Scan ID: "+mSharedPref.getInt(mScanId_KEY, 0);
                mScanningTextView.setText(scanningText);
            } else {
                String nextScanningText = "Scan ID: "+(mSharedPref.getInt(mScanId_KEY, 0)+1)+" is waiting to be performed!";
                mScanningTextView.setText(nextScanningText);
            }
        }
        // Button states follow the end time, not mIsScanning, so a run counts as active until its
        // time passes or a callback resets the timestamp.
        updateAllViewsState(mScanUntilTimestamp>System.currentTimeMillis());
    }

    private void updateAllViewsState(boolean isCurrentlyRunning) {
        if (mTimeframeEditText!=null)
            mTimeframeEditText.setEnabled(!isCurrentlyRunning);
        if (mFilenameEditText!=null)
            mFilenameEditText.setEnabled(!isCurrentlyRunning);
        if (mStartButton!=null)
            mStartButton.setEnabled(!isCurrentlyRunning);
        if (mStopButton!=null)
            mStopButton.setEnabled(isCurrentlyRunning);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        mCounter = 0;
        mIsScanning = false;
        mScanUntilTimestamp = 0;
        mTimeframe = -1;
        if(mBrinovoService!=null) {
            // Hands the service null in place of this activity as its listener.
            mBrinovoService.setFvdDetermineInterface2((IBrinovoListener) null);
        }
    }

    /**
     * Appends text to a file named tempFileName directly in the cache directory. A failure to
     * create the folder is only logged, and the append is attempted either way.
     */
    public void writeLogsForBrinovoMeasurements(String tempFileName, String text) {
        File fFolder = new File(this.getCacheDir(), "");
        if (!fFolder.exists()) {
            if (!fFolder.mkdirs()) {
                L.e("FVD", "Could not create file for Brinovo Device test!");
            }
        }
        String intentTempFilePath = getCacheDir().getPath() + "/" + tempFileName;
        NetUtil.writeAppendToTempFile(text.getBytes(), intentTempFilePath);
    }

    /**
     * Callback count within the current run; 0 between runs.
     */
    int mCounter = 0;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to BrinovoService.LocalBinder, so the service must run in this
            // process. The activity then registers itself as the service's listener.
            mBrinovoService = ((BrinovoService.LocalBinder)service).getService();
            mBrinovoService.setFvdDetermineInterface2(BrinovoDevicesTestActivity.this);
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };

    /**
     * mIsServiceBound is set after the bind request so that doUnbindService knows to unbind.
     * BIND_AUTO_CREATE creates the service if it is not already running.
     */
    void doBindService() {
        if(!mIsServiceBound) {
            bindService(new Intent(BrinovoDevicesTestActivity.this, BrinovoService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        mIsServiceBound = true;
    }

    /**
     * Called from onDestroy. Unbinding only when the flag is set avoids unbindService on a
     * connection that was never bound, which throws IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsServiceBound) {
            unbindService(mConnection);
            mIsServiceBound = false;
        }
    }
}
