/*
 * Drives the fall-detection row of the man-down test screen. A tap on the circle toggles
 * activation when the activity allows it and always clears the test result. onResume loads the
 * activation flag from the "mdFall" preference and storeSettings writes it back. Once activated,
 * onFallDetected marks the test passed once, and each state change redraws the row and asks the
 * activity to refresh its footer.
 */
package ch.newvoice.mobicall.lwp;

import android.content.SharedPreferences;
import android.view.View;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.util.ViewUtils;

public class ManDownTestFallDetection {
    /**
     * Both flags are package-visible, so other classes in this package can read them.
     */
    boolean                  isActivated           = false;
    boolean                  isSuccessfullyTested  = false;

    private final ManDownTestActivity activity;

    private View             icon;
    private View             iconBackground;

    private View             notYetTested;
    private View             testSuccessful;

    private View[]           elements;

    public ManDownTestFallDetection(final ManDownTestActivity activity) {
        this.activity = activity;
    }

    public void init() {
        assignViews();
        connectInteractions();
    }

    private void assignViews() {
        icon = activity.findViewById(R.id.manDownTest_fallDetection_circleIcon);
        iconBackground = activity.findViewById(R.id.manDowTest_fallDetection_circleContainer);
        View description = activity.findViewById(R.id.manDownTest_fallDetection_description);
        notYetTested = activity.findViewById(R.id.manDownTest_fallDetection_notYetTested);
        testSuccessful = activity.findViewById(R.id.manDownTest_fallDetection_testSuccessful);

        // These views are shown only while the test is activated; updateUI then picks which status
        // line is visible.
        elements = new View[] { description, notYetTested, testSuccessful };
    }

    private void connectInteractions() {
        activity.findViewById(R.id.manDowTest_fallDetection_circleContainer).setOnClickListener(
                v -> {
                    if (activity.canChangeActiveAlarms()) {
                        // Without permission from the activity the activation stays as it is, but
                        // the result is still cleared and the UI refreshed.
                        isActivated = !isActivated;
                    }
                    isSuccessfullyTested = false;
                    updateUI();
                    activity.updateFooterUI();
                });
    }

    public void onResume() {
        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        isActivated = preferences.getBoolean("mdFall", false);

        updateUI();
    }

    public void storeSettings() {
        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        preferences.edit().putBoolean("mdFall", isActivated).apply();
    }

    private void updateUI() {
        ViewUtils.show(icon, isActivated);
        // Green tick once tested, grey otherwise; the circle turns green only when the row is both
        // activated and tested.
        icon.setBackgroundResource(isSuccessfullyTested ? R.drawable.accepted_n
                           : at.newvoice.mobilib.R.drawable.accepted_grey);
        iconBackground.setBackgroundResource(isActivated && isSuccessfullyTested ? R.drawable.btn_circle_green
                           : R.drawable.btn_circle_white);

        ViewUtils.showAll(elements, isActivated);

        // When deactivated, showAll has already hidden every element, so the status lines are
        // chosen only in the active case.
        if (isActivated) {
            ViewUtils.show(notYetTested, !isSuccessfullyTested);
            ViewUtils.show(testSuccessful, isSuccessfullyTested);
        }
    }

    public void onFallDetected() {
        // Ignored while deactivated, and repeated detections after the first success cause no
        // further redraws.
        if (!isActivated || isSuccessfullyTested) {
            return;
        }

        isSuccessfullyTested = true;

        updateUI();
        activity.updateFooterUI();
    }
}
