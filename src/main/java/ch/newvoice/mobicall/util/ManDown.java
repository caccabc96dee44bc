/*
 * Detects man-down situations from the accelerometer (a fall, lack of movement, and loss of
 * verticality) and turns each into a delayed alarm that can still be cancelled. initManDown reads
 * shared preferences, scales the thresholds, builds the countdown timers and registers this single
 * instance as sensor listener, broadcast receiver and preference listener. onSensorChanged
 * processes every 50th event and feeds the three calculate methods, which advance the FallStatus
 * state machine or start and cancel timers. A detection calls startLongLieDetection, which
 * broadcasts, vibrates or plays sound and posts the alarm runnable. cancelManDownAlarm withdraws
 * that runnable when the popup confirms or movement resumes.
 */
package ch.newvoice.mobicall.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.phoneStatus.PhoneStatusService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.IMovement;
import ch.newvoice.mobicall.interfaces.ISensor;
import ch.newvoice.mobicall.log.Log;

import java.io.IOException;

/**
 * One shared instance acts as accelerometer listener, broadcast receiver for popup and power
 * actions, and preference listener, so all three paths read and write the same fields on the
 * thread that delivers them.
 */
public class ManDown extends BroadcastReceiver implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String NV_LOSS_OF_VERTICALITY = "NV_LOSS_OF_VERTICALITY";
    public static final String MAN_DOWN_POPUP_MESSAGE = "nvManDownPopupMsg";
    private static final String TAG = "MAN_DOWN";

    /**
     * After the lower threshold is reached, the upper one must follow within this many processed
     * samples. Otherwise the sequence is dropped as a false alarm.
     */
    private static final int MAX_MOVES_BETWEEN_THRESHOLD = 4;
    /**
     * During a no-movement long lie, more than this many processed samples must pass before a
     * pick-up of the phone can cancel the alarm.
     */
    private static final int MIN_MOVES_ON_FLOOR = 100;

    /**
     * String resource id of the current detection type, 0 until the first detection. It is static
     * and is read by the alarm runnable, the cancel log and the pick-up check.
     */
    public static int m_iEmergencyMessage = 0;
    /*
        The accelerometer gives meter / second²
        These defaults are scaled by computeSensiFactor().
    */
    private static double LOW_THRES = 6;
    /**
     * These are static, so computeSensiFactor rescales them for the whole process. A fall is a
     * magnitude at or below LOW_THRES followed by one at or above UPP_THRES.
     */
    private static double UPP_THRES = 12;
    /**
     * During a no-movement long lie, a raw magnitude outside this low/upper range counts as the
     * phone being picked up.
     */
    private static double FALSE_ALARM_LOW_THRES = 6;
    private static double FALSE_ALARM_UPP_THRES = 16;
    /**
     * Created eagerly and reachable only through getInstance, because the constructor is private.
     */
    private static ManDown INSTANCE = new ManDown();
    /**
     * Low-pass gravity estimate carried between calls of getlinearAcceleration; it starts at zero
     * on every axis.
     */
    float m_Gravity[] = {0, 0, 0};
    private Sensor m_Accelerometer;
    /**
     * States advance from up, to lower threshold reached, to upper threshold reached, to long lie
     * started, and finally to no response once the alarm runnable has run.
     */
    private enum FallStatus {
        NVManIsUP,
        NVLowerThresholdReached,
        NVUpperThresholdReached,
        NVLongLieDetectionStarted,
        NVManNoResponse;
    }

    private boolean m_bShowPopup = false;
    private boolean m_bIsLWPTestinActive = false;
    private Vibrator m_vibrator = null;
    /**
     * Created together with the singleton, so it posts to the looper of the thread that first
     * loads this class.
     */
    private Handler m_AlarmSender = new Handler();
    private boolean m_bSensorRegistered = false;
    private NotificationManager m_notificationManager;
    private boolean m_bInitDone = false;
    private ISensor m_SensorInterface = null;
    private FallStatus m_Fallstatus;
    private boolean m_bDetectFall = false;
    private boolean m_bDetectNoMovement = false;
    private boolean m_bDetectLossOfVerticality = false;
    private int m_lossOfVertAngle = 0;
    private int m_lossOfVertTimeOut = 0;
    /**
     * These started flags make each countdown start only once per continuous stretch of tilt or
     * stillness. They are cleared when the condition ends or the alarm is cancelled.
     */
    private boolean m_bIsLossOfVertCounterStarted = false;
    private boolean m_bIsNoMovementCounterStarted = false;
    private CountDownTimer mLossOfVertCountDown = null;
    private CountDownTimer mNoMovementCountDown = null;
    private boolean m_bVibrate = false;
    private boolean m_bPlaySound = false;
    /**
     * Delays in seconds, filled per detection type by fetchPrefForEmergencyType. The alarm delay
     * defaults to 10.
     */
    private int m_bSecBeforePlaySound = 0;
    private int m_bSecBeforeAlerIsSent = 10;
    /**
     * Calibrated linear-acceleration magnitude below which the phone counts as still. A value of 0
     * means calibration has not been done.
     */
    private double m_NoMovMax = 0.;
    /**
     * One-shot request from callers: the next tilted sample broadcasts NV_LOSS_OF_VERTICALITY and
     * clears it.
     */
    private boolean mLossOfVerticality = false;
    private IMovement m_MovementListener = null;
    private int m_iMovementCount = 0;
    private int m_iFallCount = 0;
    /**
     * While true, onSensorChanged skips every calculation, and initManDown does not build the two
     * countdown timers.
     */
    private boolean m_bBatteryChanging = false;
    /**
     * Filter time constant in seconds; m_Alpha is recomputed from it on every call of
     * getlinearAcceleration.
     */
    private float m_TimeConstant = 0.18f;
    private float m_Alpha = 0.9f;
    private float m_Dt = 0;
    private float m_Timestamp = System.nanoTime();
    /**
     * Assigned only here, so the frame rate in getlinearAcceleration is an average over all
     * processed samples since the instance was constructed.
     */
    private float m_TimestampOld = System.nanoTime();
    private int m_Count = 0;
    private Uri m_uriSound = null;
    private Uri m_uriSoundAfterAlarm = null;
    private MediaPlayer m_MediaPlayer = null;
    private AudioManager m_audioManager = null;
    private SharedPreferences mSharedPreferences = null;
    private SensorManager sensorManager;
    /**
     * Runs when the alarm delay expires or when sendAlarmNow posts it. It stops the pre-alarm
     * vibration and sound and sets NVManNoResponse, which canBeCancelled reports. It then
     * broadcasts MANDOWN_NO_RESPONSE and restarts sound or vibration according to the after-alarm
     * preferences of the current type.
     */
    private Runnable m_ManDownAlarmHandler = new Runnable() {
        public void run() {
            stopLongLiedetection();

            updateFallStatus(FallStatus.NVManNoResponse);

            Log.i(TAG, "Send Man Down alarm!!!!");
            Utils.broadCastAction("MANDOWN_NO_RESPONSE");

            if (shouldPlaySoundAfterAlarmSentPref(m_iEmergencyMessage))
                playSound(m_uriSoundAfterAlarm);

            if (shouldVibrateAfterAlarmSentPref(m_iEmergencyMessage))
                m_vibrator.vibrate(new long[]{0l, 500l, 10l}, 0);

            // The location service keeps running after the alarm; there is no GPS to stop here.
        }
    };

    /**
     * Deferred sound start, posted on m_Ringtone when a sound delay is configured;
     * cancelManDownAlarm removes it.
     */
    private Runnable m_RingStart = new Runnable() {
        public void run() {
            playSound(m_uriSound);
        }
    };

    /**
     * Set only by initManDown; startSensor, stopSensor and the cancel log depend on it being
     * non-null.
     */
    private Context m_context = null;
    private Handler m_Ringtone = new Handler();
    private int m_NoMovementTimeout = 0;

    private ManDown() {
    }

    public static ManDown getInstance() {
        return INSTANCE;
    }

    public void setLossOfVerticality(boolean loss) {
        mLossOfVerticality = loss;
    }

    public void setMovementListener(IMovement listener) {
        m_MovementListener = listener;
    }

    /**
     * Guarded by m_bInitDone, so repeated calls do nothing. Without a SensorManager only the
     * thresholds and notification manager are set and m_bInitDone stays false, so a later call
     * tries again.
     */
    public void initManDown(Context context) {
        if (m_bInitDone)
            return;

        mSharedPreferences = NApplication.getApplicationSharedPreferences();
        m_notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int sensiFactor = mSharedPreferences.getInt("mdSensi", 100);
        computeSensiFactor(sensiFactor);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            m_Accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            m_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Charging state is read once here; after that, the power broadcasts in onReceive keep
            // it current.
            m_bBatteryChanging = PhoneStatusService.getBatteryInformation().charging;

            if (m_bBatteryChanging)
                Toast.makeText(context, R.string.man_down_device_charging, Toast.LENGTH_LONG).show();

            // The pre-alarm and after-alarm sounds use the same resource URI inside this package.
            m_uriSound = Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/2131427344");
            m_uriSoundAfterAlarm = Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/2131427344");

            m_bDetectFall = mSharedPreferences.getBoolean("mdFall", true);
            m_bDetectNoMovement = mSharedPreferences.getBoolean("mdNoMovement", true);
            m_bDetectLossOfVerticality = mSharedPreferences.getBoolean("mdLossOfVerticality", true);
            // Angle and timeout are stored as strings, so a non-numeric value throws
            // NumberFormatException here.
            m_lossOfVertAngle = Integer.parseInt(mSharedPreferences.getString("mdLossOfVerticalityAngle", "30"));
            m_lossOfVertTimeOut = Integer.parseInt(mSharedPreferences.getString("mdLossOfVerticalityTimeout", "20"));

            // Timers are only built here; the calculate methods start them on the first qualifying
            // sample.
            if (m_bDetectLossOfVerticality && !m_bBatteryChanging)
                initLossOfVertCounter();

            if (m_bDetectNoMovement) {
                m_NoMovMax = Double.parseDouble(mSharedPreferences.getString("mdCalibMax", "0"));
                if (m_NoMovMax == 0.) // 0 means not calibrated yet
                    Toast.makeText(context, R.string.calibrate_mandown, Toast.LENGTH_LONG).show();
                else {
                    // The no-movement timer is built only once calibration exists and the timeout
                    // is positive. For example, the default 60 gives a 60000 ms countdown.
                    m_NoMovementTimeout = Integer.parseInt(mSharedPreferences.getString("mdNomovementTimeout", "60"));
                    if (m_NoMovementTimeout > 0 && !m_bBatteryChanging)
                        initNoMovementCounter();
                }
            }

            m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (m_MediaPlayer == null)
                m_MediaPlayer = new MediaPlayer();

            // m_context must be assigned before startSensor, which registers the receiver on it.
            m_context = context;
            init();
            startSensor();
            m_bInitDone = true;
        } else {
            Log.e("MCALL", "SensorManager is null on ManDown!");
        }
    }

    /**
     * Clears the guard and reruns initialization, rereading every preference. Listener
     * registration is not repeated because startSensor checks m_bSensorRegistered.
     */
    public void reInitManDown(Context context) {
        m_bInitDone = false;
        initManDown(context);
    }

    /**
     * Returns the state machine to NVManIsUP and zeroes both counters; used after false alarms and
     * by cancelManDownAlarm.
     */
    private void init() {
        m_Fallstatus = FallStatus.NVManIsUP;
        m_iMovementCount = 0;
        m_iFallCount = 0;
    }

    /**
     * Samples at the fastest rate, but onSensorChanged handles only every 50th event. The receiver
     * is registered non-exported, so only in-app broadcasts of the popup actions reach it.
     */
    private void startSensor() {
        if (!m_bSensorRegistered) {
            Log.d(TAG, "Start Phone position sensor");
            sensorManager.registerListener(this, m_Accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            m_bSensorRegistered = true;

            IntentFilter filter = new IntentFilter("MANDOWN_POPUP_IS_OK");
            filter.addAction("MANDOWN_POPUP_SEND_NOW");
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                m_context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                ContextCompat.registerReceiver(m_context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            NApplication.getApplicationSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * The timers are cancelled even when no listener was registered, so this is also a way to
     * silence pending countdowns.
     */
    public void stopSensor() {
        if (m_bSensorRegistered) {
            Log.d(TAG, "Stop Phone position sensor");
            sensorManager.unregisterListener(this);
            m_bSensorRegistered = false;
            m_context.unregisterReceiver(this);
            NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        if (mNoMovementCountDown != null)
            mNoMovementCountDown.cancel();

        if (mLossOfVertCountDown != null)
            mLossOfVertCountDown.cancel();
    }

    public Sensor getSensor() {
        return m_Accelerometer;
    }

    /**
     * While an interface is set, calculateNoMovement only forwards the magnitude to it, so the
     * no-movement countdown is cancelled. Clearing the interface rebuilds the timer, which starts
     * again on the next still sample.
     */
    public void setSensorInterface(ISensor listener) {
        m_SensorInterface = listener;
        if (m_SensorInterface == null)
            initNoMovementCounter();

        else if (mNoMovementCountDown != null)
            mNoMovementCountDown.cancel();
    }

    /**
     * Removes gravity with an exponential low-pass filter whose weight follows the measured sample
     * period. On the first call m_Count is 0, so the frame rate is 0, m_Dt is infinite and alpha
     * is 0. Gravity then equals the sample and the output is zero. At 20 samples/s, dt is 0.05 and
     * alpha is 0.18/0.23, about 0.78.
     */
    public float[] getlinearAcceleration(float value[]) {
        float output[] = new float[]{0, 0, 0};

        m_Timestamp = System.nanoTime();

        // Find the sample period (between updates) and
        // the low-pass filter.
        float framerate = m_Count / ((m_Timestamp - m_TimestampOld) / 1000000000.0f);
        m_Dt = 1.0f / framerate;
        m_Count++;
        m_Alpha = (m_TimeConstant / (m_TimeConstant + m_Dt));

        // Isolate the force of gravity with the
        // low-pass filter.
        m_Gravity[0] = m_Alpha * m_Gravity[0] + (1 - m_Alpha) * value[0];
        m_Gravity[1] = m_Alpha * m_Gravity[1] + (1 - m_Alpha) * value[1];
        m_Gravity[2] = m_Alpha * m_Gravity[2] + (1 - m_Alpha) * value[2];

        // Subtracting the gravity estimate leaves only the linear part, which tends toward 0 for a
        // phone lying still.
        output[0] = value[0] - m_Gravity[0];
        output[1] = value[1] - m_Gravity[1];
        output[2] = value[2] - m_Gravity[2];
        return output;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "onAccuracyChanged sensor: " + sensor.getName() + "   accuraccy: " + accuracy);
    }

    /**
     * Cancels any running no-movement countdown and builds a fresh one from the current timeout,
     * without starting it. On expiry it raises the no-movement long lie; in LWP testing mode it
     * cancels the alarm instead.
     */
    private void initNoMovementCounter() {
        if (mNoMovementCountDown != null)
            mNoMovementCountDown.cancel();

        mNoMovementCountDown = new CountDownTimer(m_NoMovementTimeout * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (!isLWPActivityTestingActive()) {
                    Log.v(TAG, "NO MOVEMENT DETECTED!");
                    startLongLieDetection(R.string.man_down_act_longlie_nomov_title);
                } else {
                    cancelManDownAlarm();
                }
            }
        };
    }

    /**
     * Same scheme as initNoMovementCounter, using the loss-of-verticality timeout and detection
     * type.
     */
    private void initLossOfVertCounter() {
        if (mLossOfVertCountDown != null)
            mLossOfVertCountDown.cancel();

        mLossOfVertCountDown = new CountDownTimer(m_lossOfVertTimeOut * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (!isLWPActivityTestingActive()) {
                    Log.v(TAG, "LOSS OF VERTICALITY DETECTED!");
                    startLongLieDetection(R.string.loss_verticality);
                } else {
                    cancelManDownAlarm();
                }
            }
        };
    }

    int sensorEventCounter = 0;

    /**
     * Events of every sensor type advance the counter, but only accelerometer events are evaluated
     * on the 50th call.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only process every 50th sensor event, to save some battery
        sensorEventCounter++;
        if (sensorEventCounter == 50) {
            /*
                1st STEP --> do the general calculation. If battery is charging == true, don't calculate anything
            */
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { // TYPE_ACCELEROMETER
                if (!m_bBatteryChanging) {
                    /*
                        2nd STEP --> calculate the values for man down/no movement/loss of verticality
                    */
                    if (m_bDetectFall)
                        calculateFallDown(event);

                    if (m_bDetectNoMovement)
                        calculateNoMovement(event);

                    if (m_bDetectLossOfVerticality)
                        calculateLossOfVerticality(event, m_lossOfVertAngle);
                }
            }

            // reset the counter
            sensorEventCounter = 0;
        }
    }

    /**
     * Tilt is asin(y/|g|) in degrees. A phone held upright with y near 9.81 gives about 90, and a
     * phone lying flat gives about 0. With the default limit 30, y = 4.9 and |g| = 9.81 give
     * asin(0.5) = 30, which rounds to 30 and counts as lost. A phone upside down gives a negative
     * angle and also counts.
     */
    private void calculateLossOfVerticality(SensorEvent event, int degree) {
        float xyzValues[] = event.values.clone();
        float g = (float) Math.sqrt(xyzValues[0] * xyzValues[0] + xyzValues[1] * xyzValues[1] + xyzValues[2] * xyzValues[2]);
        float normalizedVector[] = {0, xyzValues[1] / g}; // normalized y
        double tiltAngleInDegrees;

        // get the tilt angle
        tiltAngleInDegrees = Math.toDegrees(Math.asin(normalizedVector[1]));

        if (((int) Math.round(tiltAngleInDegrees)) <= degree) {
            if (!m_bIsLossOfVertCounterStarted) {
                if (mLossOfVertCountDown != null) {
                    // The started flag is set only when a timer exists, so a later sample can
                    // still start it once the timer is built.
                    mLossOfVertCountDown.start();

                    m_bIsLossOfVertCounterStarted = true;
                }
            }

            if (mLossOfVerticality) {
                Utils.broadCastAction(NV_LOSS_OF_VERTICALITY);
                mLossOfVerticality = false;
            }
        } else {
            // Back upright: stop the countdown. If this detection type caused a long lie whose
            // alarm has not yet been sent, cancel that alarm too.
            if (mLossOfVertCountDown != null)
                mLossOfVertCountDown.cancel();

            if (m_bIsLossOfVertCounterStarted
                    && m_Fallstatus == FallStatus.NVLongLieDetectionStarted
                    && m_iEmergencyMessage == R.string.loss_verticality)
                cancelManDownAlarm();

            m_bIsLossOfVertCounterStarted = false;
        }
    }

    /**
     * Uses the gravity-free magnitude, so a still phone reads near 0 in any orientation.
     */
    private void calculateNoMovement(SensorEvent event) {
        float xyzValues[] = getlinearAcceleration(event.values);
        double rsq = Math.sqrt(Math.pow(xyzValues[0], 2) + Math.pow(xyzValues[1], 2) + Math.pow(xyzValues[2], 2));

        if (m_SensorInterface != null) {
            m_SensorInterface.onValueChanged(rsq);
            return;
        }

        // movement below the calibrated threshold --> no movement, start the no movement counter
        if (!m_bBatteryChanging
                && m_NoMovementTimeout > 0
                && rsq < m_NoMovMax) {
            if (!m_bIsNoMovementCounterStarted) {
                if (mNoMovementCountDown != null) {
                    mNoMovementCountDown.start();

                    m_bIsNoMovementCounterStarted = true;
                }
            }

            if (m_SensorInterface != null)
                m_SensorInterface.onValueChanged(rsq);

        } else {
            // The movement listener is notified on every processed sample that counts as movement.
            if (m_MovementListener != null)
                m_MovementListener.onMovementDetected();

            if (mNoMovementCountDown != null)
                mNoMovementCountDown.cancel();

            // The alarm is withdrawn only if this no-movement detection started the long lie and
            // the alarm has not been sent.
            if (m_bIsNoMovementCounterStarted
                    && m_Fallstatus == FallStatus.NVLongLieDetectionStarted
                    && m_iEmergencyMessage == R.string.man_down_act_longlie_nomov_title)
                cancelManDownAlarm();

            m_bIsNoMovementCounterStarted = false;
        }
    }

    /**
     * Uses the raw magnitude including gravity, about 9.81 at rest. A fall is a drop to LOW_THRES
     * or below (free fall) followed by UPP_THRES or above (impact). With defaults, 5.0 on sample A
     * sets the lower state and count 1. Samples B and C bring the count to 3, and 13 on D reaches
     * the upper state at count 4. If the impact only came at count 5, the check below would reset
     * everything.
     */
    private void calculateFallDown(SensorEvent event) {
        float valueX = event.values[0];
        float valueY = event.values[1];
        float valueZ = event.values[2];
        double rsq = Math.sqrt(Math.pow(valueX, 2) + Math.pow(valueY, 2) + Math.pow(valueZ, 2));

        if (m_Fallstatus == FallStatus.NVManIsUP) {
            if (rsq <= LOW_THRES) {
                updateFallStatus(FallStatus.NVLowerThresholdReached);
            }
        }

        // The sample that reaches the lower threshold is counted here too, in the same call.
        if (m_Fallstatus == FallStatus.NVLowerThresholdReached) {
            //Check that we don't have more than MAX_MOVES_BETWEEN_THRESHOLD steps after LOW thresh.
            m_iMovementCount++;
            if (rsq >= UPP_THRES) {
                updateFallStatus(FallStatus.NVUpperThresholdReached);
            }
        }

        if (m_iMovementCount > MAX_MOVES_BETWEEN_THRESHOLD) {
            Log.d(TAG, "False alarm, movement count was: " + m_iMovementCount);
            init();
        }

        // The long-lie start moves the status past NVUpperThresholdReached, so detection fires
        // once per fall. In LWP testing mode the start broadcast is sent with the previous message
        // id and then cancelled at once.
        if (m_Fallstatus == FallStatus.NVUpperThresholdReached) {
            Log.d(TAG, "FALL DETECTED!!!!!");
            m_iMovementCount = 0;
            m_iFallCount = 0;

            if (!isLWPActivityTestingActive())
                startLongLieDetection(R.string.man_down_act_longlie_act_title);
            else {
                Utils.broadCastAction("MANDOWN_LONG_LIE_START", MAN_DOWN_POPUP_MESSAGE, m_iEmergencyMessage);
                cancelManDownAlarm();
            }
        }

        // The pick-up check applies only to a no-movement long lie. For example, with default
        // sensitivity a magnitude of 17 after more than 100 processed samples cancels the alarm.
        // m_iFallCount is reset by init on cancel.
        if (m_Fallstatus == FallStatus.NVLongLieDetectionStarted
                || m_Fallstatus == FallStatus.NVManNoResponse) {
            if (m_iEmergencyMessage == R.string.man_down_act_longlie_nomov_title) {
                m_iFallCount++;
                if (m_iFallCount > MIN_MOVES_ON_FLOOR) {
                    if (rsq < FALSE_ALARM_LOW_THRES || rsq > FALSE_ALARM_UPP_THRES) {
                        Log.d(TAG, "Mov count " + m_iFallCount + " False alarm. Phone has been picked up on rssq=" + rsq);
                        cancelManDownAlarm();
                    }
                }
            }
        }
    }

    private void updateFallStatus(FallStatus status) {
        m_Fallstatus = status;
    }

    /**
     * Preferences are fetched first so the delay, vibration and sound settings match this
     * detection type. removeCallbacks before postDelayed keeps only one pending alarm. For
     * example, a 10 s setting posts the runnable 10000 ms ahead.
     */
    private void startLongLieDetection(int emergencyMessage) {
        fetchPrefForEmergencyType(emergencyMessage);
        updateFallStatus(FallStatus.NVLongLieDetectionStarted);
        m_iEmergencyMessage = emergencyMessage;

        if (NApplication.getApplicationSharedPreferences().getBoolean("cbSendPosition", false))
            LocationService.triggerCurrentLocationRefresh();

        Utils.broadCastAction("MANDOWN_LONG_LIE_START", MAN_DOWN_POPUP_MESSAGE, emergencyMessage);
        Log.d(TAG, "Will send the alarm in " + (m_bSecBeforeAlerIsSent) + " seconds");

        m_AlarmSender.removeCallbacks(m_ManDownAlarmHandler);
        m_AlarmSender.postDelayed(m_ManDownAlarmHandler, (m_bSecBeforeAlerIsSent * 1000));

        if (m_bVibrate)
            m_vibrator.vibrate(new long[]{0l, 200l, 500l}, 0);

        // A sound delay of 0 plays at once; otherwise m_RingStart fires after that many seconds.
        if (m_bPlaySound) {
            if (m_bSecBeforePlaySound == 0)
                playSound(m_uriSound);
            else
                m_Ringtone.postDelayed(m_RingStart, m_bSecBeforePlaySound * 1000);
        }
    }

    /**
     * Withdraws the pending alarm, stops vibration and sound, drops any delayed ring start, and
     * broadcasts MANDOWN_RECOVERED. It clears both started flags so the next qualifying sample can
     * start a countdown again, and resets the state machine. m_iEmergencyMessage keeps its value.
     * A nonzero id needs m_context for the log lookup.
     */
    public void cancelManDownAlarm() {
        m_AlarmSender.removeCallbacks(m_ManDownAlarmHandler);
        stopLongLiedetection();

        if (m_iEmergencyMessage != 0)
            Log.i(TAG, "Cancelled ManDown Alarm: " + m_context.getResources().getString(m_iEmergencyMessage));
        else
            Log.i(TAG, "Cancelled ManDown Alarm without emergency code!");

        Utils.broadCastAction("MANDOWN_RECOVERED");
        stopPlayingSound();
        m_Ringtone.removeCallbacks(m_RingStart);

        m_bIsLossOfVertCounterStarted = false;
        m_bIsNoMovementCounterStarted = false;
        init();
    }

    private void stopLongLiedetection() {
        if (m_vibrator != null)
            m_vibrator.cancel();

        stopPlayingSound();
    }


    /**
     * Reuses the single MediaPlayer: reset, set the URI, use the ring stream, raise volume, loop,
     * then prepare asynchronously. The prepared listener starts playback, and the error listener
     * resets the player. Failures from setDataSource are only logged, and the method carries on.
     */
    private void playSound(Uri uriToPlay) {
        try {
            m_MediaPlayer.reset();
            m_MediaPlayer.setDataSource(NApplication.CONTEXT, uriToPlay);
        } catch (IllegalArgumentException e) {
            e.printStackTrace(Log.out);
        } catch (SecurityException e) {
            e.printStackTrace(Log.out);
        } catch (IllegalStateException e) {
            e.printStackTrace(Log.out);
        } catch (IOException e) {
            e.printStackTrace(Log.out);
        }
        m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

        unMutePhone();

        m_MediaPlayer.setLooping(true);
        try {
            m_MediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace(Log.out);
        }
        m_MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        m_MediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                return false;
            }
        });
    }

    private void stopPlayingSound() {
        if (m_MediaPlayer.isPlaying()) {
            m_MediaPlayer.stop();
        }
    }

    /**
     * Replaces any pending alarm with one that runs on the next handler turn; triggered by the
     * MANDOWN_POPUP_SEND_NOW broadcast.
     */
    public void sendAlarmNow() {
        m_AlarmSender.removeCallbacks(m_ManDownAlarmHandler);
        m_AlarmSender.postDelayed(m_ManDownAlarmHandler, 0);
    }

    /**
     * From API 23 on, changing the ringer mode needs notification policy access. Without it the
     * volume is left alone and an error is logged. Otherwise the ring stream goes to maximum and
     * the player to full volume.
     */
    private void unMutePhone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (m_notificationManager != null) {
                if (m_notificationManager.isNotificationPolicyAccessGranted()) {
                    int maxVol = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    m_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    m_audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVol, AudioManager.FLAG_PLAY_SOUND);
                    m_MediaPlayer.setVolume(1, 1);
                } else {
                    Log.e("MCALL", "We have no permission to change Do Not Disturb State!");
                }
            }
        } else {

            int maxVol = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            m_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            m_audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVol, AudioManager.FLAG_PLAY_SOUND);
            m_MediaPlayer.setVolume(1, 1);
        }
    }

    /**
     * Reapplies maximum volume while the alarm sound is playing, which overrides volume changes
     * made during playback.
     */
    public void checkVolumeLevels() {
        if (m_MediaPlayer != null) {
            if (m_MediaPlayer.isPlaying()) {
                unMutePhone();
            }
        }
    }

    /**
     * Custom popup actions are matched ignoring case; system actions are matched exactly. Power
     * events are handled only when no-movement or loss-of-verticality detection is enabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase("MANDOWN_POPUP_IS_OK")) {
                cancelManDownAlarm();
            } else if (action.equalsIgnoreCase("MANDOWN_POPUP_SEND_NOW")) {
                sendAlarmNow();
            } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                NReceiver.getMobiService().launchMandownStandbyActivityOnPowerDown();
            } else if ((m_bDetectNoMovement || m_bDetectLossOfVerticality)
                    && action.equals(Intent.ACTION_POWER_CONNECTED)) {
                // Charging stops all calculations in onSensorChanged, fall detection included.
                m_bBatteryChanging = true;

                if (mNoMovementCountDown != null)
                    mNoMovementCountDown.cancel();

                if (mLossOfVertCountDown != null)
                    mLossOfVertCountDown.cancel();

                Toast.makeText(context, R.string.man_down_device_charging, Toast.LENGTH_LONG).show();
            } else if ((m_bDetectNoMovement || m_bDetectLossOfVerticality)
                    && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                m_bBatteryChanging = false;
                // Both timers are rebuilt unstarted, and the next qualifying sample starts them.
                initNoMovementCounter();
                initLossOfVertCounter();

                Toast.makeText(context, R.string.man_down_device_discharging, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Keeps fields in step with preference edits while registered. Keys that change a duration
     * rebuild their timer so the new value applies on the next start. An angle change applies on
     * the next sample. Other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "mdSensi":
                int sensiFactor = prefs.getInt(key, 100);
                computeSensiFactor(sensiFactor);
                break;
            case "mdFall":
                m_bDetectFall = prefs.getBoolean(key, true);
                break;
            case "mdNoMovement":
                m_bDetectNoMovement = prefs.getBoolean(key, true);
                initNoMovementCounter();
                break;
            case "mdLossOfVerticality":
                m_bDetectLossOfVerticality = prefs.getBoolean(key, true);
                initLossOfVertCounter();
                break;
            case "mdCalibMax":
                m_NoMovMax = Double.valueOf(prefs.getString(key, "0"));
                break;
            case "mdNomovementTimeout":
                m_NoMovementTimeout = Integer.valueOf(prefs.getString(key, "60"));
                initNoMovementCounter();
                break;
            case "mdLossOfVerticalityAngle":
                m_lossOfVertAngle = Integer.parseInt(prefs.getString(key, "30"));
                break;
            case "mdLossOfVerticalityTimeout":
                m_lossOfVertTimeOut = Integer.parseInt(prefs.getString(key, "20"));
                initLossOfVertCounter();
                break;
        }
    }

    /**
     * True only after the alarm runnable has run, that is, once the alarm has been sent.
     */
    public boolean canBeCancelled() {
        return m_Fallstatus == FallStatus.NVManNoResponse;
    }

    public boolean isLWPActivityTestingActive() {
        return m_bIsLWPTestinActive;
    }

    public void setLWPTestingActive(boolean isActive) {
        m_bIsLWPTestinActive = isActive;
    }

    /**
     * The percent scales the lower limits up and the upper limits down. For example, 100 keeps
     * 6/12/6/16, while 50 gives 3/24/3/32, so a fall needs a deeper drop and a harder impact. A
     * value of 0 makes the upper limits infinite, so no fall is detected.
     */
    private void computeSensiFactor(int sensiFactor) {
        // Scale the thresholds by the sensitivity given in percent
        double factor = sensiFactor / 100.;
        LOW_THRES = 6.0 * factor;
        UPP_THRES = 12.0 / factor;
        FALSE_ALARM_LOW_THRES = 6.0 * factor;
        FALSE_ALARM_UPP_THRES = 16.0 / factor;
    }

    /**
     * Loads the alert settings for the given detection type. An unknown id, including 0, gives no
     * popup, no vibration, no sound and a 10 s alarm delay.
     */
    private void fetchPrefForEmergencyType(int emergencyMessage) {
        if (emergencyMessage == R.string.loss_verticality) {
            m_bShowPopup = mSharedPreferences.getBoolean("cbShowPopupLossOfV", false);
            m_bVibrate = mSharedPreferences.getBoolean("cbVibrateOnLossOfV", true);
            m_bPlaySound = mSharedPreferences.getBoolean("cbPlaySoundOnLossOfV", true);
            m_bSecBeforePlaySound = Integer.parseInt(mSharedPreferences.getString("mdSecBeforePlaySoundLossOfV", "0"));
            m_bSecBeforeAlerIsSent = Integer.parseInt(mSharedPreferences.getString("mdSecBeforeAlarmIsSentLossOfV", "10"));
        } else if (emergencyMessage == R.string.man_down_act_longlie_act_title) {
            m_bShowPopup = mSharedPreferences.getBoolean("cbShowPopupFall", false);
            m_bVibrate = mSharedPreferences.getBoolean("cbVibrateOnFall", true);
            m_bPlaySound = mSharedPreferences.getBoolean("cbPlaySoundOnFall", true);
            m_bSecBeforePlaySound = Integer.parseInt(mSharedPreferences.getString("mdSecBeforePlaySoundFall", "0"));
            m_bSecBeforeAlerIsSent = Integer.parseInt(mSharedPreferences.getString("mdSecBeforeAlarmIsSentFall", "10"));
        } else if (emergencyMessage == R.string.man_down_act_longlie_nomov_title) {
            m_bShowPopup = mSharedPreferences.getBoolean("cbShowPopupNoMovement", false);
            m_bVibrate = mSharedPreferences.getBoolean("cbVibrateOnNoMovement", true);
            m_bPlaySound = mSharedPreferences.getBoolean("cbPlaySoundOnNoMovement", true);
            m_bSecBeforePlaySound = Integer.parseInt(mSharedPreferences.getString("mdSecBeforePlaySoundNoMovement", "0"));
            m_bSecBeforeAlerIsSent = Integer.parseInt(mSharedPreferences.getString("mdSecBeforeAlarmIsSentNoMovement", "10"));
        } else {
            m_bShowPopup = false;
            m_bVibrate = false;
            m_bPlaySound = false;
            m_bSecBeforePlaySound = 0;
            m_bSecBeforeAlerIsSent = 10;
        }
    }

    /**
     * Known detection types default to true; any other id, including 0, gives false.
     */
    private boolean shouldPlaySoundAfterAlarmSentPref(int emergencyMessage) {
        if (emergencyMessage == R.string.loss_verticality)
            return mSharedPreferences.getBoolean("cbPlaySoundAfterAlarmIsSentLossOfV", true);
        if (emergencyMessage == R.string.man_down_act_longlie_act_title)
            return mSharedPreferences.getBoolean("cbPlaySoundAfterAlarmIsSentFall", true);
        if (emergencyMessage == R.string.man_down_act_longlie_nomov_title)
            return mSharedPreferences.getBoolean("cbPlaySoundAfterAlarmIsSentNoMovement", true);

        return false;
    }

    /**
     * Same lookup as shouldPlaySoundAfterAlarmSentPref, using the vibration-after-alarm keys.
     */
    private boolean shouldVibrateAfterAlarmSentPref(int emergencyMessage) {
        if (emergencyMessage == R.string.loss_verticality)
            return mSharedPreferences.getBoolean("cbVibrateAlarmIsSentLossOfV", true);
        if (emergencyMessage == R.string.man_down_act_longlie_act_title)
            return mSharedPreferences.getBoolean("cbVibrateAlarmIsSentFall", true);
        if (emergencyMessage == R.string.man_down_act_longlie_nomov_title)
            return mSharedPreferences.getBoolean("cbVibrateAlarmIsSentNoMovement", true);

        return false;
    }
}
