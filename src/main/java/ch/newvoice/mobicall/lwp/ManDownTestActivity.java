/*
 * Screen for testing four man-down alarm types (SOS button, loss of verticality, no movement, fall
 * detection) before the lone-worker mode is started. Each alarm's helper is built with this
 * activity, initialised in onCreate and resumed alongside it, while a sensor monitor runs between
 * onResume and onPause and reports events through the public on… methods, which forward them to
 * the matching helper. updateFooterUI counts active and successfully tested alarms and uses two
 * preferences to decide whether Start is enabled. Start stores every helper's settings, asks
 * ManDown to start the lone worker and closes the screen.
 */
package ch.newvoice.mobicall.lwp;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

@SuppressLint("NonConstantResourceId")
public class ManDownTestActivity extends OrientedActivity {

    /** Minimum alarms to be activated */
    private static final int MIN_ACTIVE_ALARMS = 2;
    /**
     * Static, so other code can tell whether this test screen is in the foreground. It is set in
     * onResume and cleared in onPause.
     */
    public static boolean isManDownTesting;

    /**
     * The helpers are created during field initialisation with a reference to this activity,
     * before onCreate. Their init calls run later in onCreate.
     */
    private final ManDownTestSosButton          sosButton = new ManDownTestSosButton(this);
    private final ManDownTestLossOfVerticality lossOfVerticality = new ManDownTestLossOfVerticality(this);
    private final ManDownTestNoMovement        noMovement = new ManDownTestNoMovement(this);
    private final ManDownTestFallDetection     fallDetection = new ManDownTestFallDetection(this);

    private ManDownTestSensorMonitor sensorMonitor;

    private TextView activeTestText; // number of active tests
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate but started only in onResume and stopped in onPause, so sensors are
        // read only while the screen is in the foreground.
        sensorMonitor = new ManDownTestSensorMonitor(this);
        setContentView(R.layout.activity_man_down_test);
        setTitle(R.string.manDownTest_title);

        sosButton.init();
        lossOfVerticality.init();
        noMovement.init();
        fallDetection.init();

        assignViews();
        connectInteractions();
    }

    private void assignViews() {
        activeTestText = findViewById(R.id.manDownTest_numberOfActiveTests);
        startButton    = findViewById(R.id.manDownTest_startButton);

        ViewGroup root = findViewById(R.id.root);
        root.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }

    private void connectInteractions() {
        findViewById(R.id.manDownTest_backButton).setOnClickListener(v -> finish());
        findViewById(R.id.manDownTest_startButton).setOnClickListener(v -> {
            // Settings of all four alarms are saved before the lone worker starts. The activity
            // finishes even when starting fails, after the toast is shown.
            sosButton.storeSettings();
            lossOfVerticality.storeSettings();
            noMovement.storeSettings();
            fallDetection.storeSettings();

            if (!ManDown.getInstance().startLoneWorker()) {
                Toast.makeText(this, at.newvoice.mobilib.R.string.no_lwp_mobiservice_disconnected, Toast.LENGTH_LONG).show();
            }

            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isManDownTesting = true;

        sosButton.onResume();
        lossOfVerticality.onResume();
        noMovement.onResume();
        fallDetection.onResume();
        sensorMonitor.start();

        // Recomputed on every resume, because the alarm states may have changed while the screen
        // was away.
        updateFooterUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isManDownTesting = false;

        sosButton.onPause();
        noMovement.onPause();
        sensorMonitor.stop();
    }

    boolean canChangeActiveAlarms() {
        // Defaults to true when the preference is unset, which enforces the minimum alarm count.
        return NApplication.getApplicationSharedPreferences().getBoolean("mdAllowSettingsChangeOnTest", true);
    }
    boolean requiresTestingBeforeStart() {
        // Defaults to false, so testing is optional unless the preference is set.
        return NApplication.getApplicationSharedPreferences().getBoolean("mdForceTestingOnStartScreen", false);
    }

    /** Updates the activeTestText and the startButton state */
    void updateFooterUI() {
        int activeAlarms  = getActiveAlarms();
        boolean isEnoughAlarmsActive = activeAlarms >= MIN_ACTIVE_ALARMS;
        int testedAlarms  = getTestedAlarms();
        boolean isEnoughSuccessfullyTested = testedAlarms >= activeAlarms;

        // The checks run in order. Example: MIN_ACTIVE_ALARMS is 2, one alarm is active and
        // changes are allowed, so Start is disabled and the text asks for 2 − 1 = 1 more. When
        // changes are not allowed, the count check is skipped. With testing required, 3 active and
        // 2 tested, the second branch disables Start.
        if (canChangeActiveAlarms() && !isEnoughAlarmsActive) {
            startButton.setEnabled(false);
            activeTestText.setText(getString(R.string.manDownTest_activateMoreAlarmsToStart, MIN_ACTIVE_ALARMS - activeAlarms));
        } else if (requiresTestingBeforeStart() && !isEnoughSuccessfullyTested) {
            startButton.setEnabled(false);
            activeTestText.setText(getString(R.string.manDownTest_testAllAlarmsToStart));
        } else {
            startButton.setEnabled(true);
            activeTestText.setText(getString(R.string.manDownTest_alarmsActive, activeAlarms));
        }
    }

    /** Number of active alarms that were successfully tested, never more than the active alarms */
    private int getTestedAlarms() {
        int activeTestedAlarms = 0;
        // Each condition repeats the one in getActiveAlarms with isSuccessfullyTested added, which
        // is what keeps this count from exceeding the active count.
        if (sosButton.isAvailable && sosButton.isActivated && sosButton.isSuccessfullyTested) {
            activeTestedAlarms++;
        }
        if (lossOfVerticality.isActivated && lossOfVerticality.isSuccessfullyTested) {
            activeTestedAlarms++;
        }
        if (noMovement.isActivated && noMovement.isCalibrated && noMovement.isSuccessfullyTested) {
            activeTestedAlarms++;
        }
        if (fallDetection.isActivated && fallDetection.isSuccessfullyTested) {
            activeTestedAlarms++;
        }
        return activeTestedAlarms;
    }

    /** Number of activated alarms, never less than the tested alarms */
    private int getActiveAlarms() {
        int activeAlarms = 0;
        if (sosButton.isAvailable && sosButton.isActivated) {
            activeAlarms++;
        }
        if (lossOfVerticality.isActivated) {
            activeAlarms++;
        }
        // No movement counts as active only once it has been calibrated.
        if (noMovement.isActivated && noMovement.isCalibrated) {
            activeAlarms++;
        }
        if (fallDetection.isActivated) {
            activeAlarms++;
        }
        return activeAlarms;
    }

    //region Sensor interaction events
    public void onLossOfVerticalityChanged(boolean isVertical) {
        // Sensor callbacks are routed to the helper that owns that alarm's state.
        lossOfVerticality.onLossOfVerticalityChanged(isVertical);
    }

    public void onMovementDetected() {
        noMovement.onMovementDetected();
    }

    public void onFallDetected() {
        fallDetection.onFallDetected();
    }
    //endregion
}
