/*
 * Displays the beacon that BrinovoService reports as nearest and records a run of 25 readings of
 * one pinned beacon. The activity binds to the service in onResume and registers itself as its
 * listener, so onNearestBeaconFound picks the beacon to show and, when the pin switch holds a
 * matching MAC address, forwards it to onNewMeasurement. A run starts with the determine button,
 * which sets mIsDetermining; each reading is then added to m25Measurements and the progress views
 * are refreshed. Save writes the 25 readings under the current scan ID and increments that ID in
 * shared preferences, while discard or unpinning empties the list and ends the run.
 */
package at.newvoice.mobicall.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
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

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the nearest beacon reported by BrinovoService, lets the user pin one by MAC address,
 * collects 25 readings of it and appends them as semicolon-separated lines to a file in the cache
 * directory.
 */
public class BrinovoNearestBeaconActivity extends OrientedActivity implements IBrinovoListener {

    /**
     * Beacon currently shown in the views; a later report that is empty or lacks the pinned MAC
     * leaves it unchanged.
     */
    private Beacon mNearestBeacon = null;

    //MAC Address of the pinned Beacon
    private String mPinnedBeaconMAC = "";

    //Indicates whether we are currently measuring
    private boolean mIsDetermining = false;

    //Number of measurements taken in the current run
    private int mDetermineCounter = 0;

    //list of 25 collected measurements
    private final ArrayList<Beacon> m25Measurements = new ArrayList<>();

    /**
     * Application-wide preferences holding the persistent scan ID under "fvdScanId"; null until
     * onCreate has run.
     */
    private SharedPreferences mSharedPref;

    /**
     * Set when bindService is requested, so repeated onResume calls bind only once; cleared by
     * doUnbindService.
     */
    private boolean mIsServiceBound = false;

    /**
     * Null until onServiceConnected; onDestroy uses it to detach this activity as the service's
     * listener.
     */
    private BrinovoService mBrinovoService;

    /**
     * The same connection object must be passed to both bindService and unbindService.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Register this activity as listener of the bound service
            mBrinovoService = ((BrinovoService.LocalBinder) iBinder).getService();
            mBrinovoService.setFvdDetermineInterface(BrinovoNearestBeaconActivity.this);
        }

        // mBrinovoService is kept here, so onDestroy can still detach the listener from it after a
        // disconnect.
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    //UI
    private TextView mUuidTv;
    private TextView mMajorTv;
    private TextView mMinorTv;
    private TextView mRssiTv;
    private TextView mMacTv;
    private TextView mBatteryTv;
    private TextView mScanIdTv;
    private TextView mAverageRssiTv;
    private TextView mScanningProgressTv;
    private Button mSaveBtn;
    private Button mDiscardBtn;
    private Button mDetermineTxPowerBtn;
    private LinearLayout mDetermineLn;
    private ImageButton mCopyMacImgBtn;
    private Switch mPinSwitch;
    private ProgressBar mBatteryProgress;
    private ProgressBar mScanningProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks up views, otherwise findViewById returns null.
        setContentView(R.layout.activity_brinovo_nearest_beacon);

        init();

        // The listeners dereference the views found by init, so this must follow it.
        registerViewsClickListeners();

        // While this is null, getScanIdFromSharedPref returns 0 and the increment does nothing.
        mSharedPref = NApplication.getApplicationSharedPreferences();
    }

    /**
     * Looks up all views once, so later updates reuse these references.
     */
    private void init() {
        mDetermineLn = findViewById(R.id.determiningTxPowerLn);
        mPinSwitch = findViewById(R.id.pinThisBeaconSwitch);
        mUuidTv = findViewById(R.id.testFvdUuid);
        mMajorTv = findViewById(R.id.testFvdMajor);
        mMinorTv = findViewById(R.id.testFvdMinor);
        mRssiTv = findViewById(R.id.testFvdRssi);
        mMacTv = findViewById(R.id.testFvdMac);
        mBatteryTv = findViewById(R.id.tvBatteryPercentageProgress);
        mScanIdTv = findViewById(R.id.testFvdScanId);
        mAverageRssiTv = findViewById(R.id.testFvdAverageRSSI);
        mScanningProgressTv = findViewById(R.id.tvScanningProgress);
        mSaveBtn = findViewById(R.id.saveBtn);
        mDiscardBtn = findViewById(R.id.discardBtn);
        mDetermineTxPowerBtn = findViewById(R.id.determineTxPowerBtn);
        mCopyMacImgBtn = findViewById(R.id.testFvdMacCopyImgBtn);
        mBatteryProgress = findViewById(R.id.batteryPercentageProgress);
        mScanningProgress = findViewById(R.id.scanningProgress);
    }

    /**
     * Hands the text to NetUtil.writeAppendToTempFile for the named file in the app cache
     * directory; one save calls this 25 times, once per measurement line.
     */
    public void writeLogsForBrinovoMeasurements(String filenName, String measurements) {
        File dir = new File(getCacheDir(), "");
        if (!dir.exists()) {
            // A failed mkdirs is only logged; the write below is still attempted.
            boolean created = dir.mkdirs();
            if (!created) {
                L.e("FVD", "Could not create file for Brinovo measurements!");
            }
        }
        File file = new File(getCacheDir() + "/" + filenName);
        NetUtil.writeAppendToTempFile(measurements.getBytes(), file.getPath());
    }

    private void registerViewsClickListeners() {
        // A run needs a pinned beacon, since only readings whose MAC matches the pinned one reach
        // onNewMeasurement.
        mDetermineTxPowerBtn.setOnClickListener(v -> {
            //Determine TX Power so measurements could be made
            if (mPinSwitch != null && mPinSwitch.isChecked()) {
                // The click runs on the UI thread, so runOnUiThread inside determineTxPower
                // executes at once and mIsDetermining is already true before the views refresh.
                determineTxPower(true);
                updateCurrentBeaconViews();
            } else {
                Toast.makeText(BrinovoNearestBeaconActivity.this, getResources().getString(R.string.fvd_error_can_not_start_determine), Toast.LENGTH_LONG).show();
            }
        });

        // Saves only a complete run of exactly 25 readings; otherwise a toast reports the current
        // count.
        mSaveBtn.setOnClickListener(v -> {
            //Save measurements to file
            if (m25Measurements != null) {
                if (m25Measurements.size() == 25) {
                    for (int i = 0; i < m25Measurements.size(); i++) {
                        Beacon tempBeacon = m25Measurements.get(i);
                        // Measurement IDs are 1-based, so the lines of one run are numbered 1 to
                        // 25.
                        int tempMeasId = i + 1;
                        // Each line holds nine semicolon-terminated fields: scan ID, measurement
                        // ID, MAC, UUID, major, minor, battery, latest RSSI and latest scan time;
                        // with scan ID 4 the first line starts with "4;1;".
                        String measurement =
                                getScanIdFromSharedPref()
                                        + ";"
                                        + tempMeasId
                                        + ";"
                                        + tempBeacon.macAddress
                                        + ";"
                                        + tempBeacon.uuid
                                        + ";"
                                        + tempBeacon.getMajor()
                                        + ";"
                                        + tempBeacon.getMinor()
                                        + ";"
                                        + tempBeacon.getBatteryPercentage()
                                        + ";"
                                        + tempBeacon.getLatestRssi()
                                        + ";"
                                        + tempBeacon.getLatestScanTime()
                                        + ";\n";

                        writeLogsForBrinovoMeasurements("brinovo_measurements.txt", measurement);
                    }

                    //Clear measurement array
                    m25Measurements.clear();

                    //Toast message
                    String message = getResources().getString(R.string.fvd_saved_measures) + " " + getScanIdFromSharedPref();
                    // The message was built before the increment below, so the toast and the log
                    // name the scan ID the lines were written with.
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    L.v("FVD", message);

                    //Increase scanID by one
                    increaseScanIdByOneAndPutInSharedPref();

                    //Stop determining
                    determineTxPower(false);
                } else {
                    // The current count is appended directly after the text; with 17 readings the
                    // toast ends in 17.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.fvd_please_make_25_measures) + m25Measurements.size(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDiscardBtn.setOnClickListener(v -> {
            //Discard measurements and UI-progress
            discardMeasurements();
            // The dummy reading in discardMeasurements refreshes the views before the list is
            // cleared, so only this second refresh shows the average RSSI of the now empty list as
            // 0.
            updateScanningProgressViews(0);
        });

        mCopyMacImgBtn.setOnClickListener(v -> {
            // Copies only when a MAC is shown; an empty view gives an error toast instead.
            if (mMacTv != null && mMacTv.getText().toString().length() > 0) {
                String macAddress = mMacTv.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("fvdMacAddress", macAddress);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(BrinovoNearestBeaconActivity.this, getResources().getString(R.string.fvd_copied) + " " + macAddress, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(BrinovoNearestBeaconActivity.this, getResources().getString(R.string.fvd_copy_error), Toast.LENGTH_SHORT).show();
            }
        });

        // Pinning takes the MAC of the beacon shown at that moment; if none has been seen yet, the
        // pinned MAC stays empty and no readings are recorded until the switch is toggled again.
        mPinSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
            if (isChecked) {
                if (mNearestBeacon != null) {
                    mPinnedBeaconMAC = mNearestBeacon.macAddress;
                } else {
                    mPinnedBeaconMAC = "";
                }
            } else {
                mPinnedBeaconMAC = "";
                // Unpinning also ends any run and drops its readings.
                discardMeasurements();
            }
        });
    }

    private void discardMeasurements() {
        determineTxPower(false);
        mDetermineCounter = 0;
        // Set directly as well, because determineTxPower changes the flag inside a posted block
        // that may run later when called off the UI thread.
        mIsDetermining = false;
        //Trigger dummy data in order to make sure the progressbar gets updated as well
        onNewMeasurement(new Beacon("00:00:00:00", 0L));
        if (m25Measurements != null) {
            m25Measurements.clear();
        }
    }

    // Views update methods
    private void updateCurrentBeaconViews() {
        // Posted to the UI thread so it works from whichever thread delivers the service callback;
        // nothing changes while no beacon has been seen.
        runOnUiThread(() -> {
            if (mNearestBeacon != null) {
                // A beacon without a minor value blanks UUID, major and minor, while RSSI, MAC and
                // battery are still shown.
                if (mNearestBeacon.minor != null) {
                    if (mUuidTv != null) {
                        mUuidTv.setText(mNearestBeacon.uuid);
                    }
                    if (mMajorTv != null) {
                        mMajorTv.setText(mNearestBeacon.getMajor());
                    }
                    if (mMinorTv != null) {
                        mMinorTv.setText(mNearestBeacon.getMinor());
                    }
                } else {
                    if (mUuidTv != null) {
                        mUuidTv.setText("");
                    }
                    if (mMajorTv != null) {
                        mMajorTv.setText("");
                    }
                    if (mMinorTv != null) {
                        mMinorTv.setText("");
                    }
                }

                if (mRssiTv != null) {
                    String rssi = mNearestBeacon.getLatestRssi() + "";
                    mRssiTv.setText(rssi);
                }

                if (mMacTv != null) {
                    mMacTv.setText(mNearestBeacon.macAddress);
                }

                updateBatteryViews(mNearestBeacon.getBatteryPercentage());
            }
        });
    }

    /**
     * Only 1 to 100 counts as a valid level: 57 shows "57%" and a bar at 57, while 0, negatives or
     * values above 100 show the unavailable text and an empty bar.
     */
    private void updateBatteryViews(int percentage) {
        runOnUiThread(() -> {
            if (mBatteryTv != null && mBatteryProgress != null) {
                if (percentage > 0 && percentage <= 100) {
                    //Set battery TextView
                    String batteryStr = percentage + "%";
                    mBatteryTv.setText(batteryStr);

                    //Set battery ProgressBar
                    mBatteryProgress.setProgress(percentage);
                } else {
                    //Set battery TextView
                    mBatteryTv.setText(getResources().getString(R.string.fvd_battery_unavailable));

                    //Set battery ProgressBar
                    mBatteryProgress.setProgress(0);
                }
            }
        });
    }

    /**
     * Refreshes scan ID, average RSSI and progress together, so each stored reading also updates
     * the running average.
     */
    private void updateScanningProgressViews(int progress) {
        runOnUiThread(() -> {
            //Set Scan-ID TextView
            if (mScanIdTv != null) {
                String currentScanId = getScanIdFromSharedPref() + "";
                mScanIdTv.setText(currentScanId);
            }

            //Set AVG-RSSI TextView
            if (mAverageRssiTv != null) {
                String currentRssi = getAverageRssiFromMeasurements() + "";
                mAverageRssiTv.setText(currentRssi);
            }

            //Set scanning progress
            if (mScanningProgressTv != null && mScanningProgress != null) {
                String progressStr = progress + " / 25";
                // Values outside 1 to 25 show "0 / 25" and an empty bar; the discard path passes 0
                // to reach this branch.
                if (progress > 0 && progress <= 25) {
                    //Set scanning progress TextView
                    mScanningProgressTv.setText(progressStr);

                    //Set scanning progress ProgressBar
                    mScanningProgress.setProgress(progress);
                } else {
                    //Set scanning progress TextView
                    mScanningProgressTv.setText("0 / 25");

                    //Set scanning progress ProgressBar
                    mScanningProgress.setProgress(0);
                }
            }
        });
    }

    /**
     * Swaps the determine button for the progress layout and sets mIsDetermining; the flag changes
     * only inside the posted block and only when the checked view exists.
     */
    private void determineTxPower(boolean determine) {
        runOnUiThread(() -> {
            if (determine) {
                if (mDetermineTxPowerBtn != null) {
                    mDetermineTxPowerBtn.setVisibility(View.GONE);
                    mDetermineLn.setVisibility(View.VISIBLE);
                    mIsDetermining = true;
                }
            } else {
                if (mDetermineLn != null) {
                    mDetermineTxPowerBtn.setVisibility(View.VISIBLE);
                    mDetermineLn.setVisibility(View.GONE);
                    mIsDetermining = false;
                }
            }
        });
    }

    /**
     * Scan ID persisted under "fvdScanId"; 0 when never stored or before the preferences are
     * loaded.
     */
    private int getScanIdFromSharedPref() {
        if (mSharedPref != null) {
            return mSharedPref.getInt("fvdScanId", 0);
        }
        return 0;
    }

    private void increaseScanIdByOneAndPutInSharedPref() {
        if (mSharedPref != null) {
            // apply updates the in-memory value at once, so the next read already sees the
            // incremented ID while the disk write happens in the background.
            mSharedPref.edit().putInt("fvdScanId", (getScanIdFromSharedPref() + 1)).apply();
        }
    }

    /**
     * Picks the nearest (or the pinned) beacon and shows it in the views
     *
     * @param nearestBeacons list of the nearest beacons
     */
    @Override
    public void onNearestBeaconFound(ArrayList<Beacon> nearestBeacons) {
        // A null or empty report leaves mNearestBeacon unchanged, but the views are still
        // refreshed below.
        if (nearestBeacons != null && nearestBeacons.size() > 0) {
            if (mPinSwitch != null && mPinSwitch.isChecked()) {
                // With a pinned MAC only that beacon is shown and measured; if it is missing from
                // this report, the previous beacon stays displayed and no reading is added.
                if (mPinnedBeaconMAC != null && !mPinnedBeaconMAC.isEmpty()) {
                    for (int i = 0; i < nearestBeacons.size(); i++) {
                        // The MAC comparison ignores case, and every matching entry is recorded,
                        // so a duplicate within one report counts as two readings.
                        if (nearestBeacons.get(i).macAddress.equalsIgnoreCase(mPinnedBeaconMAC)) {
                            mNearestBeacon = nearestBeacons.get(i);
                            onNewMeasurement(mNearestBeacon);
                        }
                    }
                } else {
                    // Pinned but with no MAC stored: the first entry is shown without being
                    // recorded.
                    mNearestBeacon = nearestBeacons.get(0);
                }
            } else {
                mNearestBeacon = nearestBeacons.get(0);
            }
        }
        updateCurrentBeaconViews();
    }

    /**
     * Listener method of the new measurements
     */
    @Override
    public void onNewMeasurement(Beacon beacon) {
        // Outside a run every call resets the counter and the progress views.
        if (mIsDetermining) {
            // The counter keeps rising past 25 during a run, but only the first 25 readings are
            // stored and shown; reading 26 raises it to 26 and is dropped.
            mDetermineCounter++;

            if (mDetermineCounter <= 25) {
                if (m25Measurements != null) {
                    //Add measurements to array list
                    m25Measurements.add(beacon);
                } else {
                    mDetermineCounter--;
                }
                updateScanningProgressViews(mDetermineCounter);
            }

        } else {
            mDetermineCounter = 0;
            updateScanningProgressViews(0);
        }
    }

    /**
     * Integer mean of the stored readings' latest RSSI; division truncates toward zero, so -91 and
     * -90 sum to -181 and give -90, and an empty list gives 0.
     */
    private int getAverageRssiFromMeasurements() {
        int rssiSum = 0;
        if (m25Measurements != null) {
            for (int i = 0; i < m25Measurements.size(); i++) {
                rssiSum += m25Measurements.get(i).getLatestRssi();
            }
            if (m25Measurements.size() > 0) {
                return rssiSum / m25Measurements.size();
            } else {
                return 0;
            }
        }
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothUtils.addLocationAndBluetoothViewFinderAndListeners(this);
        // Called on every resume; mIsServiceBound ensures that only the first call reaches
        // bindService.
        doBindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds first, then clears the listener, so the service no longer calls back into the
        // destroyed activity.
        doUnbindService();
        if (mBrinovoService != null) {
            mBrinovoService.setFvdDetermineInterface(null);
        }
    }

    void doBindService() {
        // Establish a connection with the service.
        if (!mIsServiceBound) {
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(new Intent(this, BrinovoService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        mIsServiceBound = true;
    }

    void doUnbindService() {
        // Unbinding only after a bind was requested avoids unbindService on a connection that was
        // never registered, which throws.
        if (mIsServiceBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsServiceBound = false;
        }
    }
}
