/*
 * Shows live details of one beacon, chosen by the MAC address passed in the launching intent, and
 * lets the user light its LED or hide it. While the screen is resumed, three jobs reschedule
 * themselves on the main-thread handler: a beacon scan restarted 1 s after each one completes, a
 * 500 ms readout that finds the beacon in the scan results and refreshes the views, and a 3 s
 * location upload. Each job stops once isResumed is cleared and its pending post is removed in
 * onPause. A BeaconLedController, connected from onStart to onStop, reports status changes that
 * drive the LED views and the scanning spinner.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import static ch.newvoice.mobicall.beacon.monitorUi.BeaconLedController.BeaconLedControllerStatus.CHECKING_LED;
import static ch.newvoice.mobicall.beacon.monitorUi.BeaconLedController.BeaconLedControllerStatus.LED_AVAILABLE;
import static ch.newvoice.mobicall.beacon.monitorUi.BeaconLedController.BeaconLedControllerStatus.LED_NOT_AVAILABLE;
import static ch.newvoice.mobicall.beacon.monitorUi.BeaconLedController.BeaconLedControllerStatus.OUT_OF_RANGE;
import static ch.newvoice.mobicall.beacon.monitorUi.BeaconLedController.BeaconLedControllerStatus.TURNING_ON_LED;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.beacon.RssiMeasurement;

import ch.newvoice.mobicall.beacon.HiddenBeaconsList;
import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.beacon.monitorUi.BeaconLedController.BeaconLedControllerListener;
import ch.newvoice.mobicall.beacon.monitorUi.BeaconLedController.BeaconLedControllerStatus;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.ViewUtils;

import java.util.ArrayList;

public class NativeBeaconDetailsActivity extends AppCompatActivity implements BeaconLedControllerListener {

    /**
     * Key for the MAC extra. createIntent writes it and onCreate reads it back.
     */
    private static final String INTENT_EXTRA_MAC_ADDRESS = "macAddress";

    private String macAddress = "";

    /**
     * The Runnables are fields so stopProcessing can pass the same instances to removeCallbacks,
     * which matches by instance.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final Runnable startScanJob = this::startScan;
    private final Runnable readOutJob = this::startReadOut;
    private final Runnable uploadJob = this::startUpload;

    private AndroidApiBeaconService beaconService;
    /**
     * True from the start of a scan until its callback runs. updateScanningState reads it to
     * decide whether to show the spinner.
     */
    private boolean isScanning = false;
    /**
     * Incremented on every scan start, so a callback can tell whether it belongs to the latest
     * scan.
     */
    private int scanRun = 0;
    /**
     * Gate checked by every job before it does work or reschedules itself. It is set in onResume
     * and cleared in onPause.
     */
    private boolean isResumed = false;

    private TextView macAddressView;
    private TextView majorView;
    private TextView minorView;
    private TextView rssiView;
    private TextView rssiAgeView;
    private TextView uptimeView;
    private TextView batteryAgeView;
    private TextView batteryView;
    private TextView temperatureView;
    private BeaconScanHistoryView scanHistoryView;
    private View noRecentScanHistoryView;

    private View checkingLedAvailabilityView;
    private View beaconOutOfRangeView;
    private View turnOnLedButton;
    private View ledNotAvailableView;
    private View turningOnLedView;

    private View isScanningView;
    private TextView scanningTextView;

    private ImageView ledIconView;
    private BeaconLedController ledController;

    /**
     * Most recent matching beacon. It is kept when a later lookup finds no match, so the views
     * keep showing the last known values.
     */
    private Beacon lastBeaconScan;

    /**
     * Only the MAC address is passed; the details screen looks the beacon up again in the scan
     * results.
     */
    public static Intent createIntent(Context context, Beacon beacon) {
        Intent intent = new Intent(context, NativeBeaconDetailsActivity.class);
        intent.putExtra(INTENT_EXTRA_MAC_ADDRESS, beacon.macAddress);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_native_api_beacon_details);
        setTitle("Beacon Details");

        macAddress = getIntent().getStringExtra(INTENT_EXTRA_MAC_ADDRESS);
        // A missing or empty MAC finishes the screen and returns before init, so the views and the
        // LED controller are never created. Calling finish in onCreate makes Android skip onStart
        // and onResume for this instance.
        if (TextUtils.isEmpty(macAddress)) {
            L.e("macAddress MUST be set in intent as extra for this screen!");
            finish();
            return;
        }

        init();
    }

    private void init() {
        beaconService = AndroidApiBeaconService.getInstance();
        ledController = new BeaconLedController(this, macAddress, this);
        assignViews();
        bindInteraction();
    }

    private void assignViews() {
        macAddressView = findViewById(R.id.beaconDetails_macAddress);
        majorView = findViewById(R.id.beaconDetails_major);
        minorView = findViewById(R.id.beaconDetails_minor);
        rssiView = findViewById(R.id.beaconDetails_rssi);
        rssiAgeView = findViewById(R.id.beaconDetails_lastSeen);
        uptimeView = findViewById(R.id.beaconDetails_uptime);
        batteryView = findViewById(R.id.beaconDetails_battery);
        batteryAgeView = findViewById(R.id.beaconDetails_batteryAge);
        temperatureView = findViewById(R.id.beaconDetails_temperature);
        scanHistoryView = findViewById(R.id.beaconDetails_scanHistory);
        noRecentScanHistoryView = findViewById(R.id.beaconDetails_noRecentScanHistory);
        ledIconView = findViewById(R.id.beaconDetails_ledIcon);
        checkingLedAvailabilityView = findViewById(R.id.beaconDetails_checkingLed);
        beaconOutOfRangeView = findViewById(R.id.beaconDetails_outOfRange);
        turnOnLedButton = findViewById(R.id.beaconDetails_turnOnLed);
        ledNotAvailableView = findViewById(R.id.beaconDetails_noLed);
        turningOnLedView = findViewById(R.id.beaconDetails_turningOnLed);
        isScanningView = findViewById(R.id.scanningSpinner);
        scanningTextView = findViewById(R.id.scanningText);
    }

    private void bindInteraction() {
        findViewById(R.id.beaconDetails_hideButton).setOnClickListener(v -> onHideButtonTapped());
        findViewById(R.id.beaconDetails_turnOnLed).setOnClickListener(v -> ledController.startTurningOnLed());
        findViewById(R.id.beaconDetails_retryLedConnection).setOnClickListener(v -> ledController.startConnecting());
        findViewById(R.id.beaconDetails_retryNoLedConnection).setOnClickListener(v -> ledController.startConnecting());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LED connection spans onStart to onStop, a wider window than the scanning and refresh
        // jobs, which run only from onResume to onPause.
        ledController.startConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must be set before startProcessing; otherwise each job would return early and never
        // schedule itself.
        isResumed = true;
        startProcessing();
        updateDetailsUI();
        L.h("Resumed Beacon Details Screen for mac address: " + macAddress);
    }

    @Override
    protected void onPause() {
        // Cleared before the posts are removed, so a scan callback that arrives later sees the
        // screen paused and does not post a new scan.
        isResumed = false;
        super.onPause();
        stopProcessing();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ledController.stopConnecting();
    }

    private void startProcessing() {
        startScan();
        startReadOut();
        startUpload();
    }

    private void stopProcessing() {
        mainThreadHandler.removeCallbacks(startScanJob);
        mainThreadHandler.removeCallbacks(readOutJob);
        mainThreadHandler.removeCallbacks(uploadJob);
    }

    /**
     * Refreshes the views from the scan results and reposts itself every 500 ms while the screen
     * is resumed.
     */
    private void startReadOut() {
        if (!isResumed) {
            return;
        }
        fetchBeaconResult();
        updateDetailsUI();
        mainThreadHandler.postDelayed(readOutJob, 500);
    }

    private void startScan() {
        if (!isResumed) {
            return;
        }
        isScanning = true;
        updateScanningState();
        // Only the callback of the latest call posts the next scan, 1000 ms after the scan
        // completes, so scans never overlap. The spinner state is updated even if the screen has
        // meanwhile been paused.
        final int run = ++scanRun;
        beaconService.scan(20000, () -> {
            isScanning = false;
            updateScanningState();
            if (!isResumed || run != scanRun) {
                return;
            }
            mainThreadHandler.postDelayed(startScanJob, 1000);
        });
    }

    /**
     * Asks the service for a location update every 3000 ms. When no service is available the
     * upload is skipped, but the job still reschedules.
     */
    private void startUpload() {
        if (!isResumed) {
            return;
        }
        MobiService mobiService = NReceiver.getMobiService();
        if (mobiService != null) {
            mobiService.sendLocationUpdate();
        }
        mainThreadHandler.postDelayed(uploadJob, 3000);
    }

    /**
     * Linear search by exact MAC string; the first match wins. When nothing matches,
     * lastBeaconScan is left unchanged.
     */
    private void fetchBeaconResult() {
        for (Beacon beacon : beaconService.getAllScannedBeacons()) {
            if (beacon.macAddress.equals(macAddress)) {
                lastBeaconScan = beacon;
                return;
            }
        }
        L.d("No BLE device scanned for mac address " + macAddress);
    }

    private void updateDetailsUI() {
        // Until a matching beacon has been found, the views keep their layout defaults.
        if (lastBeaconScan == null) {
            return;
        }
        long now = System.currentTimeMillis();
        macAddressView.setText(lastBeaconScan.macAddress);
        majorView.setText(lastBeaconScan.major != null ? lastBeaconScan.getMajor() : "?");
        minorView.setText(lastBeaconScan.minor != null ? lastBeaconScan.getMinor() : "?");
        rssiView.setText(lastBeaconScan.getLatestRssi() + "");
        rssiAgeView.setText(StringUtils.createTimeAgoString(now - lastBeaconScan.getLatestScanTime()));

        // Uptime is shown as the time elapsed since uptimeStart, or "?" when the beacon reported
        // none.
        if (lastBeaconScan.uptimeStart != null) {
            uptimeView.setText(StringUtils.createTimeAgoString(now - lastBeaconScan.uptimeStart));
        } else {
            uptimeView.setText("?");
        }

        // Voltage is preferred over percentage when the beacon reports both.
        if (lastBeaconScan.hasBatteryVoltage()) {
            batteryView.setText(lastBeaconScan.getBatteryVoltage() + "mV");
        } else if (lastBeaconScan.hasBatteryPercentage()) {
            batteryView.setText(lastBeaconScan.getBatteryPercentage() + "%");
        } else {
            batteryView.setText("?");
        }

        // The battery age uses the latest battery frame time and is shown whenever either kind of
        // battery reading exists.
        if (lastBeaconScan.hasBatteryPercentage() || lastBeaconScan.hasBatteryVoltage()) {
            batteryAgeView.setText(StringUtils.createTimeAgoString(now - lastBeaconScan.getLatestBatteryFrameTime()));
        } else {
            batteryAgeView.setText("?");
        }

        if (lastBeaconScan.temperature != null) {
            temperatureView.setText(lastBeaconScan.temperature + "\u00b0C");
        } else {
            temperatureView.setText("?");
        }

        ArrayList<RssiMeasurement> rssiFrames = lastBeaconScan.getRssiMeasurements();
        scanHistoryView.updateRssiFrames(rssiFrames);

        // An empty list uses 100_000_000 so that it exceeds the 60_000 threshold and the hint is
        // shown. Otherwise the age of the last list element is used. Example: a last frame 75000
        // ms old is greater than 60000, so the hint appears.
        long mostRecentRssiTime = rssiFrames.isEmpty() ? 100_000_000 : System.currentTimeMillis() - rssiFrames.get(rssiFrames.size() - 1).timeStamp;
        ViewUtils.show(noRecentScanHistoryView, mostRecentRssiTime > 60_000);

    }

    /**
     * Hides the spinner while the LED is turning on, even if a scan is running. It is called both
     * on scan start and finish and on LED status changes.
     */
    private void updateScanningState() {
        boolean showSpinner = isScanning && ledController.status != TURNING_ON_LED;
        ViewUtils.show(isScanningView, showSpinner);
        scanningTextView.setText(showSpinner ? "Scanning" : "Scanning paused");

    }

    /**
     * At most one of the five status views is visible. For INITIAL, and any status not listed
     * here, all five are hidden.
     */
    private void updateLedUi() {
        BeaconLedControllerStatus ledControllerStatus = ledController.status;
        ViewUtils.show(checkingLedAvailabilityView, ledControllerStatus == CHECKING_LED);
        ViewUtils.show(beaconOutOfRangeView, ledControllerStatus == OUT_OF_RANGE);
        ViewUtils.show(turnOnLedButton, ledControllerStatus == LED_AVAILABLE);
        ViewUtils.show(ledNotAvailableView, ledControllerStatus == LED_NOT_AVAILABLE);
        ViewUtils.show(turningOnLedView, ledControllerStatus == TURNING_ON_LED);

        ledIconView.setImageResource(getIconForLedStatus(ledControllerStatus));
    }

    /**
     * INITIAL, CHECKING_LED and LED_AVAILABLE show the off icon and TURNING_ON_LED shows the on
     * icon. Every other status, including OUT_OF_RANGE and LED_NOT_AVAILABLE, shows the
     * not-available icon.
     */
    private int getIconForLedStatus(BeaconLedControllerStatus status) {
        switch (status) {
            case INITIAL:
            case CHECKING_LED:
            case LED_AVAILABLE:
                return R.drawable.ic_led_off;
            case TURNING_ON_LED:
                return R.drawable.ic_led_on;
            default:
                return R.drawable.ic_led_not_available;
        }
    }

    /**
     * Called by BeaconLedController. Both UIs are refreshed because the spinner's visibility also
     * depends on the LED status.
     */
    @Override
    public void onLedControllerStateChanged() {
        updateLedUi();
        updateScanningState();
    }

    /**
     * Asks for confirmation first. Confirming adds the MAC to the hidden list and closes the
     * screen; cancelling or dismissing the dialog does nothing.
     */
    private void onHideButtonTapped() {
        new AlertDialog.Builder(this)
                .setTitle("Hide this device?")
                .setMessage("Are you sure you want to hide this device?\n\n" +
                        "It will not be shown again until the app is reset.")
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Hide", (dialog, which) -> {
                    HiddenBeaconsList.addHiddenDevice(this, macAddress);
                    finish();
                })
                .create()
                .show();
    }
}
