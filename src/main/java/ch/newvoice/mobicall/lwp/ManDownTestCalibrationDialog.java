/*
 * Measures the largest linear acceleration seen while the user moves during calibration and saves
 * it in shared preferences as "mdCalibMax". The accelerometer listener is registered in onStart
 * and removed in onStop. Every reading feeds the GravityBaselineCollector and is turned into
 * acceleration with gravity removed, but only readings taken while isCalibrating is set update the
 * stored maximum. The start button sets that flag after a short delay and shows the calibrating
 * panel, and the done button clears the flag, shows the final panel and saves the maximum.
 */
package ch.newvoice.mobicall.lwp;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.util.VectorUtils;
import ch.newvoice.mobicall.util.ViewUtils;

@SuppressLint("NonConstantResourceId")
public class ManDownTestCalibrationDialog extends Dialog implements SensorEventListener {

    private View preCalibrationContainer;
    private View calibratingContainer;
    private TextView calibratingInProgressText;
    private View postCalibrationContainer;

    private final GravityBaselineCollector gravityBaselineCollector = new GravityBaselineCollector();
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the dialog,
     * and the delayed flag change runs on that thread.
     */
    private final Handler handler = new Handler();

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Keeps repeated onStart or onStop calls from registering the listener twice or unregistering
     * it when it was never registered.
     */
    private boolean sensorListenerRegistered = false;

    private boolean isCalibrating = false;
    /**
     * Only ever grows. Nothing in the dialog resets it, so it holds the largest value seen by this
     * dialog instance.
     */
    private double maximumAcceleration = 0;

    @SuppressWarnings("ConstantConditions")
    public ManDownTestCalibrationDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(@NonNull Context context) {
        // keep the screen on while the dialog is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.dialog_man_down_test_calibrate);

        ViewGroup root = findViewById(R.id.root);
        // getLayoutTransition returns null when the root layout declares no layout transition, so
        // the layout must provide one.
        root.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        assignViews();
        connectInteractions();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Only the pre-calibration panel is visible at first, and the buttons on each panel move
        // the user to the next one.
        ViewUtils.show(preCalibrationContainer, true);
        ViewUtils.show(calibratingContainer, false);
        ViewUtils.show(postCalibrationContainer, false);
    }

    private void assignViews() {
        preCalibrationContainer     = findViewById(R.id.manDownTest_calibrate_preCalibrate);
        calibratingContainer        = findViewById(R.id.manDownTest_calibrate_calibrating);
        calibratingInProgressText   = findViewById(R.id.manDownTest_calibrate_inProgressText);
        postCalibrationContainer    = findViewById(R.id.manDownTest_calibrate_postCalibration);
    }

    private void connectInteractions() {
        findViewById(R.id.manDownTest_calibrate_cancelButton).setOnClickListener(v -> dismiss());

        findViewById(R.id.manDownTest_calibrate_startCalibrationButton).setOnClickListener(v -> startCalibration());
        findViewById(R.id.manDownTest_calibrate_calibrationDoneButton).setOnClickListener(v -> finishCalibration());

        findViewById(R.id.manDownTest_calibrate_postCalibrationDoneButton).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerSensorListener();
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterSensorListener();
    }

    //region Sensor management
    private void registerSensorListener() {
        if (sensorListenerRegistered) return;

        // Readings arrive from onStart onward, not only during calibration, so the gravity
        // baseline has settled by the time measuring starts.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        sensorListenerRegistered = true;
    }

    private void unregisterSensorListener() {
        if (!sensorListenerRegistered) return;

        sensorManager.unregisterListener(this);
        sensorListenerRegistered = false;
    }
    //endregion

    //region Calibration management
    private void startCalibration() {
        // start measuring after 500ms
        handler.postDelayed(() -> isCalibrating = true, 500);

        // The calibrating panel appears at once, while the flag is set by the delayed callback 500
        // ms later.
        ViewUtils.show(preCalibrationContainer, false);
        ViewUtils.show(calibratingContainer, true);
    }

    private void finishCalibration() {
        // Cancels a pending flag change, so tapping done within the 500 ms delay cannot switch
        // measuring on after calibration has ended.
        handler.removeCallbacksAndMessages(null);
        isCalibrating = false;

        ViewUtils.show(calibratingContainer, false);
        ViewUtils.show(postCalibrationContainer, true);

        SharedPreferences.Editor prefs = NApplication.getApplicationSharedPreferences().edit();
        // Saved as a string from the double, so readers must parse it. The value is 0 when no
        // reading was taken while calibrating.
        prefs.putString("mdCalibMax", String.valueOf(maximumAcceleration));
        prefs.apply();
    }
    //endregion

    //region SensorEventListener methods
    @Override
    public void onSensorChanged(SensorEvent event) {
        // add sensor data to collector
        gravityBaselineCollector.addSensorReading(event.values);
        // Computed on every reading, from the raw values minus the collector's current gravity
        // estimate, even when not calibrating.
        float[] linearAcceleration = gravityBaselineCollector.computeAcceleration(event.values);

        // in calibration mode
        if (isCalibrating) {
            double linearAccelerationMagnitude = VectorUtils.length(linearAcceleration);
            // The status text is refreshed only when a new maximum appears, not on every reading.
            if (linearAccelerationMagnitude > maximumAcceleration) {
                maximumAcceleration = linearAccelerationMagnitude;
                updateCalibrationStatus();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
    //endregion

    private void updateCalibrationStatus() {
        // The text is built from two string resources followed by the unrounded double maximum.
        String text = getContext().getString(at.newvoice.mobilib.R.string.calibrate_samples);
        text += "\n";
        text += getContext().getString(at.newvoice.mobilib.R.string.calibrate_samples_max) + " " + this.maximumAcceleration;

        calibratingInProgressText.setText(text);
    }
}
