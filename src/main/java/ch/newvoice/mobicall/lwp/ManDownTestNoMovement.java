/*
 * Drives the no-movement row of the man-down test screen, which passes once the phone stays still
 * long enough. Every call to onMovementDetected marks the phone as moving, cancels pending jobs
 * and schedules an unblock job 500 ms later; that job marks the phone still, starts a four-second
 * pie countdown and schedules the success job for the same moment, so any movement in between
 * restarts the whole sequence. The test needs a calibration, a stored "mdCalibMax" above 0.05,
 * which the calibrate button's dialog can change and which a preference listener registered
 * between onResume and onPause picks up. Activation is kept in the "mdNoMovement" preference.
 */
package ch.newvoice.mobicall.lwp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.util.ViewUtils;

public class ManDownTestNoMovement implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Bound to the looper of the constructing thread; both delayed jobs run on it one after
     * another.
     */
    private final Handler    handler            = new Handler();

    boolean                  isActivated        = false;
    boolean                  isCalibrated       = false;
    /**
     * Starts true so no countdown is drawn before the first unblock job has run.
     */
    boolean                  isCurrentlyMoving  = true;
    boolean                  isSuccessfullyTested = false;
    boolean                  isTestBlockedByRecentMovement = false;

    private final ManDownTestActivity activity;

    private View             icon;
    private View             iconBackground;

    private View             description;
    private View             notYetCalibrated;
    private View             movement;
    private View             noMovement;
    private View             testSuccessful;

    private View             testingRow;

    private Button           calibrateButton;
    private ManDownTestCountdownView countdownView;

    private View[]           elements;

    public ManDownTestNoMovement(final ManDownTestActivity activity) {
        this.activity = activity;
    }

    public void init() {
        assignViews();
        connectInteractions();
    }

    private void assignViews() {
        icon = activity.findViewById(R.id.manDownTest_noMovement_circleIcon);
        iconBackground = activity.findViewById(R.id.manDowTest_noMovement_circleContainer);
        description = activity.findViewById(R.id.manDownTest_noMovement_description);
        notYetCalibrated = activity.findViewById(R.id.manDownTest_noMovement_notYetCalibrated);
        testingRow = activity.findViewById(R.id.manDownTest_noMovement_testingRow);
        countdownView = activity.findViewById(R.id.manDownTest_noMovement_countdownView);
        noMovement = activity.findViewById(R.id.manDownTest_noMovement_noMovement);
        movement = activity.findViewById(R.id.manDownTest_noMovement_movement);
        calibrateButton = activity.findViewById(R.id.manDownTest_noMovement_calibrateButton);
        testSuccessful = activity.findViewById(R.id.manDownTest_noMovement_testSuccessful);

        elements = new View[] { description, notYetCalibrated, calibrateButton, testingRow,
                           testSuccessful };
    }

    private void connectInteractions() {
        activity.findViewById(R.id.manDowTest_noMovement_circleContainer).setOnClickListener(v -> {
            if (activity.canChangeActiveAlarms()) {
                isActivated = !isActivated;
            }

            isSuccessfullyTested = false;

            updateUI();
            activity.updateFooterUI();

            // Restarts the movement cycle for the new state; it does nothing while uncalibrated.
            onMovementDetected();
        });

        calibrateButton.setOnClickListener(v -> {
            // The result is cleared before the dialog opens; a new calibration value reaches this
            // object through onSharedPreferenceChanged.
            isSuccessfullyTested = false;

            ManDownTestCalibrationDialog dialog = new ManDownTestCalibrationDialog(activity);
            dialog.show();

            updateUI();
        });
    }

    public void onResume() {
        readSettings();
        // Registered here and removed in onPause, so calibration changes are tracked only while
        // the screen is resumed.
        NApplication.getApplicationSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        updateUI();
    }

    public void onPause() {
        NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void storeSettings() {
        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        preferences.edit().putBoolean("mdNoMovement", isActivated).apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change of the calibration value matters; it re-reads settings, restarts the
        // movement cycle and redraws.
        if (!TextUtils.equals(key, "mdCalibMax")) {
            return;
        }
        readSettings();
        onMovementDetected();
        updateUI();
    }

    private void readSettings() {
        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();

        // maximum acceleration stored by the calibration
        double calibrationMax = Double.parseDouble(Utils.getPrefString(
                preferences, "mdCalibMax", "0"));

        // A missing calibration falls back to "0", which counts as uncalibrated, and a non-numeric
        // stored string makes parseDouble throw NumberFormatException. Activation is also reloaded
        // here, replacing the in-memory value.
        isActivated = preferences.getBoolean("mdNoMovement", false);

        // The threshold is strict: 0.05 itself counts as uncalibrated, 0.06 as calibrated.
        isCalibrated = calibrationMax > 0.05;
    }

    private void updateUI() {
        ViewUtils.show(icon, isActivated);

        if (!isCalibrated) {
            // An uncalibrated row shows an alert icon instead of the tick.
            icon.setBackgroundResource(R.drawable.alert_small_n);
        } else {
            icon.setBackgroundResource(isSuccessfullyTested ? R.drawable.accepted_n
                               : at.newvoice.mobilib.R.drawable.accepted_grey);
        }
        iconBackground.setBackgroundResource(isActivated && isSuccessfullyTested ? R.drawable.btn_circle_green
                           : R.drawable.btn_circle_white);

        // The pie appears only in the still phase of an active, untested run.
        ViewUtils.show(countdownView, isActivated && !isSuccessfullyTested && !isCurrentlyMoving);
        ViewUtils.showAll(elements, isActivated);

        if (isActivated) {
            ViewUtils.show(description, isCalibrated);
            ViewUtils.show(notYetCalibrated, !isCalibrated);

            calibrateButton.setText(isCalibrated ? R.string.manDownTest_noMovement_reCalibrateButton
                               : R.string.manDownTest_noMovement_calibrateButton);

            ViewUtils.show(testingRow, isCalibrated);
            ViewUtils.show(movement, isCurrentlyMoving);
            ViewUtils.show(noMovement, !isCurrentlyMoving);
            ViewUtils.show(testSuccessful, isCalibrated && isSuccessfullyTested);
        }
    }

    private void updateFooterUI() {
        activity.updateFooterUI();
    }

    private final Runnable testSuccessJob = () -> {
        // Runs 4000 ms after the unblock job unless new movement removed it first.
        isSuccessfullyTested = true;
        updateUI();
        updateFooterUI();
    };

    /**
     * Runs 500ms after the last acceleration measurement which is above the calibrated threshold.
     */
    private final Runnable movementUnblockJob = () -> {
        isTestBlockedByRecentMovement = false;
        isCurrentlyMoving = false;

        countdownView.startCountdown(4000L);
        handler.postDelayed(testSuccessJob, 4000L);

        updateUI();
    };

    public void onMovementDetected() {
        // Without a calibration the cycle never starts, so an uncalibrated test cannot pass.
        if (!isCalibrated) {
            return;
        }

        // removing existing jobs, if they exist...
        handler.removeCallbacks(movementUnblockJob);
        handler.removeCallbacks(testSuccessJob);

        // ...and restarting the one which unblocks the test
        handler.postDelayed(movementUnblockJob, 500);

        // Marks the phone as moving until the unblock job runs; e.g. movement at t=0 and t=300
        // makes the unblock job run at t=800 and success at t=4800 if nothing moves again.
        isCurrentlyMoving = true;
        updateUI();
    }
}
