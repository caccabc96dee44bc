/*
 * Drives the loss-of-verticality row of the man-down test screen. Each change in whether the phone
 * counts as vertical arrives through onLossOfVerticalityChanged; while activated, turning vertical
 * starts a two-second pie countdown together with a delayed job on the handler, and leaving
 * vertical cancels both, so the test passes only after the phone stays vertical for two seconds.
 * Tapping the circle toggles activation when the activity allows it, clears the result and replays
 * the current vertical state to restart the timer. Activation is loaded from and stored to the
 * "mdLossOfVerticality" preference.
 */
package ch.newvoice.mobicall.lwp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.ViewUtils;

public class ManDownTestLossOfVerticality {
    boolean                  isActivated           = false;
    boolean                  isVertical            = false;
    boolean                  isSuccessfullyTested  = false;

    /**
     * Created with the looper of the thread that constructs this object; testEndReachedJob runs
     * there.
     */
    private final Handler    mainThreadHandler     = new Handler();

    private final ManDownTestActivity activity;

    private View             icon;
    private View             iconBackground;

    private TextView         nowVertical;
    private View             testSuccessful;

    private View[]           elements;

    private ManDownTestCountdownView countdownView;

    public ManDownTestLossOfVerticality(final ManDownTestActivity activity) {
        this.activity = activity;
    }

    public void init() {
        assignViews();
        connectInteractions();
    }

    private void assignViews() {
        icon = activity.findViewById(R.id.manDownTest_lossOfVerticality_circleIcon);
        iconBackground = activity.findViewById(R.id.manDowTest_lossOfVerticality_circleContainer);
        View description = activity.findViewById(R.id.manDownTest_lossOfVerticality_description);
        countdownView = activity.findViewById(R.id.manDownTest_lossOfVerticality_countdownView);
        nowVertical = activity.findViewById(R.id.manDownTest_lossOfVerticality_vertical);
        testSuccessful = activity.findViewById(R.id.manDownTest_lossOfVerticality_testSuccessful);

        elements = new View[] { description, nowVertical, testSuccessful };
    }

    private void connectInteractions() {
        activity.findViewById(R.id.manDowTest_lossOfVerticality_circleContainer)
                .setOnClickListener(
                        v -> {
                            if (activity.canChangeActiveAlarms()) {
                                isActivated = !isActivated;
                            }

                            // Dropping a pending end job before clearing the result keeps a timer
                            // started earlier from marking the new test as passed.
                            mainThreadHandler.removeCallbacks(testEndReachedJob);
                            isSuccessfullyTested = false;
                            // Replaying the last known state restarts the countdown at once if the
                            // phone is already vertical.
                            onLossOfVerticalityChanged(isVertical);

                            updateUI();
                            updateFooterUI();
                        });
    }

    public void onResume() {
        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        isActivated = preferences.getBoolean("mdLossOfVerticality", false);

        updateUI();
    }

    public void storeSettings() {
        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        preferences.edit().putBoolean("mdLossOfVerticality", isActivated)
                .apply();
    }

    public void updateUI() {
        ViewUtils.show(icon, isActivated);
        icon.setBackgroundResource(isSuccessfullyTested ? R.drawable.accepted_n
                           : at.newvoice.mobilib.R.drawable.accepted_grey);
        iconBackground.setBackgroundResource(isActivated && isSuccessfullyTested ? R.drawable.btn_circle_green
                           : R.drawable.btn_circle_white);

        // The countdown pie shows only while a test is active and not yet passed.
        ViewUtils.show(countdownView, isActivated && !isSuccessfullyTested);
        ViewUtils.showAll(elements, isActivated);

        if (isActivated) {
            ViewUtils.show(testSuccessful, isSuccessfullyTested);
            // The status text follows isVertical whenever the row is active, independent of the
            // result.
            nowVertical.setText(isVertical ? R.string.manDownTest_lossOfVerticality_vertical
                           : R.string.manDownTest_lossOfVerticality_not_vertical);
        }
    }

    private void updateFooterUI() {
        activity.updateFooterUI();
    }

    private final Runnable testEndReachedJob = () -> {
        // A run after a success has already been recorded changes nothing.
        if (isSuccessfullyTested) {
            return;
        }
        isSuccessfullyTested = true;
        updateUI();
        updateFooterUI();
    };

    /**
     * True if the phone is within the allowed angle of being vertical, false if not
     *
     */
    void onLossOfVerticalityChanged(boolean isVertical) {
        // Stored even while deactivated, so activating later starts from the current state.
        this.isVertical = isVertical;
        if (!isActivated) {
            return;
        }

        L.d("Loss of verticality now in valid range: " + isVertical);

        if (this.isVertical) {
            // The pie and the end job share the same 2000 ms, so the pie is full as the test
            // passes; e.g. vertical at t=0 and still vertical at t=2000 marks success, while
            // turning away at t=1500 removes the job first.
            countdownView.startCountdown(2000L);
            mainThreadHandler.postDelayed(testEndReachedJob, 2000L);
        } else {
            countdownView.cancelCountdown();
            mainThreadHandler.removeCallbacks(testEndReachedJob);
        }

        updateUI();
    }
}
