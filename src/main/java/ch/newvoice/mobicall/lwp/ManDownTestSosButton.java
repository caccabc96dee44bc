/*
 * Drives the SOS-button row of the man-down test screen, shown only on phones where the
 * accessibility service can read an emergency button. While resumed, a broadcast receiver listens
 * for "NV_BROADCAST_TAE" intents; a button-press type marks an activated row as passed, redraws
 * it, refreshes the activity footer and vibrates briefly. Tapping the circle toggles activation
 * when the activity allows it and clears the result. Activation is read from "mdSosButton",
 * defaulting to true, and written back as true only when the button is available.
 */
package ch.newvoice.mobicall.lwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;

import at.newvoice.mobicall.MobicallAccessibilityService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;

import ch.newvoice.mobicall.util.ViewUtils;

public class ManDownTestSosButton {
    /**
     * Set in init; when false it hides the whole row and forces the stored setting to false.
     */
    boolean                  isAvailable          = false;
    boolean                  isActivated          = false;
    boolean                  isSuccessfullyTested = false;

    private final ManDownTestActivity activity;

    private View             container;

    private View             icon;
    private View             iconBackground;

    private View             notYetTested;
    private View             testSuccessful;

    private View[]           elements;

    public ManDownTestSosButton(final ManDownTestActivity activity) {
        this.activity = activity;
    }

    public void init() {
        isAvailable = MobicallAccessibilityService.isPhoneWithAccessibilityReadableEmergencyButton();

        assignViews();
        connectInteractions();
    }

    private void assignViews() {
        container = activity.findViewById(R.id.manDownTest_sosButton);
        icon = activity.findViewById(R.id.manDownTest_sos_circleIcon);
        iconBackground = activity.findViewById(R.id.manDowTest_sos_circleContainer);
        View description = activity.findViewById(R.id.manDownTest_sos_description);
        notYetTested = activity.findViewById(R.id.manDownTest_sos_notYetTested);
        testSuccessful = activity.findViewById(R.id.manDownTest_sos_testSuccessful);

        elements = new View[] { description, notYetTested, testSuccessful };
    }

    private void connectInteractions() {
        activity.findViewById(R.id.manDowTest_sos_circleContainer)
                .setOnClickListener(
                        v -> {
                            if (activity.canChangeActiveAlarms()) {
                                isActivated = !isActivated;
                            }
                            isSuccessfullyTested = false;
                            updateUI();
                            activity.updateFooterUI();
                        });
    }

    public void onResume() {
        // Registered here and unregistered in onPause; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay paired.
        activity.registerReceiver(sosButtonBroadcastReceiver,
                    new IntentFilter("NV_BROADCAST_TAE"));

        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        // Unlike the other rows, a missing setting defaults to activated.
        isActivated = preferences.getBoolean("mdSosButton", true);

        updateUI();
    }

    public void onPause() {
        activity.unregisterReceiver(sosButtonBroadcastReceiver);
    }

    public void storeSettings() {
        SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        // An unavailable button is stored as deactivated, whatever the in-memory flag says.
        preferences.edit().putBoolean("mdSosButton", isAvailable && isActivated).apply();
    }

    private void updateUI() {
        // Availability controls the container, while the inner views follow the activation flag as
        // in the other rows.
        ViewUtils.show(container, isAvailable);
        ViewUtils.show(icon, isActivated);
        icon.setBackgroundResource(isSuccessfullyTested ? R.drawable.accepted_n
                           : at.newvoice.mobilib.R.drawable.accepted_grey);
        iconBackground.setBackgroundResource(isActivated && isSuccessfullyTested ? R.drawable.btn_circle_green
                           : R.drawable.btn_circle_white);

        ViewUtils.showAll(elements, isActivated);

        if (isActivated) {
            ViewUtils.show(notYetTested, !isSuccessfullyTested);
            ViewUtils.show(testSuccessful, isSuccessfullyTested);
        }
    }

    private void updateFooterUI() {
        activity.updateFooterUI();
    }

    private final BroadcastReceiver sosButtonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which is passed to the helper like any other type.
            int tae_type = intent.getIntExtra("NV_BROADCAST_TAE_TYPE", -1);
            // Type 104 is accepted in addition to the types the helper recognises.
            boolean isSosButtonPress = TaeAlarmBroadcast.isTaeTypeAnEmergencyButtonPress(tae_type)
                               || (tae_type == 104);
            // Presses while the row is deactivated are ignored; repeated presses after a success
            // redraw and vibrate again.
            if (!isActivated || !isSosButtonPress) {
                return;
            }

            isSuccessfullyTested = true;

            updateUI();
            updateFooterUI();

            // vibrate to signal the successful test to the user
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // getSystemService can return null and some devices have no vibrator, so both are
            // checked before vibrating for 300 ms.
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(300L);
            }
        }
    };
}
