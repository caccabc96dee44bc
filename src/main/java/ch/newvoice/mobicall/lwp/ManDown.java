package ch.newvoice.mobicall.lwp;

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
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.net.ConnectionMonitor;
import at.newvoice.mobicall.phoneStatus.PhoneStatusService;
import at.newvoice.mobicall.ui.countdown.ManDownCountdownPopUp;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.util.VectorUtils;

public class ManDown extends BroadcastReceiver implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String NV_LOSS_OF_VERTICALITY = "NV_LOSS_OF_VERTICALITY";

    /**
     * Single instance. It is also the registered BroadcastReceiver, so registering and
     * unregistering always refer to the same object.
     */
    private static final ManDown INSTANCE = new ManDown();

    private boolean enabled = false;                                // Whether ManDown is enabled in the settings

    private boolean sensorMonitoringActive = false;                 // Flag if ManDown should listen to sensors etc.

    private boolean lwpModeActive = false;                          // Are we currently in lone worker mode

    private Vibrator m_vibrator = null;

    /**
     * The no-argument Handler binds to the looper of the thread that creates INSTANCE.
     */
    private final Handler m_mainThreadHandler = new Handler();

    // MAN DOWN RELATED STUFF

    // Conditions (onoff)
    private boolean m_bSensorRegistered       = false;
    private boolean m_bDetectFall             = false;
    private boolean m_bDetectNoMovement       = false;
    private boolean m_bDetectLossOfVerticality= false;
    private int m_lossOfVertAngle           = 0;
    private int m_lossOfVertTimeOut         = 0;
    private boolean m_bIsLossOfVertCounterStarted = false;
    private boolean m_bIsNoMovementCounterStarted = false;
    private CountDownTimer mLossOfVertCountDown   = null;
    private CountDownTimer mNoMovementCountDown   = null;

    private boolean m_bVibrate           = false;
    private boolean m_bPlaySound         = false;
    private int m_bSecBeforePlaySound  = 0;
    private int m_bSecBeforeAlertIsSent  = 10;
    private double m_NoMovMax              = 0;
    private boolean mLossOfVerticality   = true;    // Flag...so the loss of verticality can only be broadcasted once per tilt

    /**
     * Holds the string resource ID of the active alarm type, or 0 before any alarm. The type
     * checks in the alarm code compare against it.
     */
    public static int m_iEmergencyMessage    = 0;           // One man down message for 3 types of events

    private int m_iMovementCount = 0;

    private int m_iFallCount = 0;



    /**
     * Lower threshold - understand this period as a start to the fall - if the next upper threshold is passed over
     * in a certain period, it may be considered a fall - if not, we fall back (ok, we got distracted)
     */
    private static double LOW_THRES = 9.0;

    /**
     * Upper threshold - if a certain value of acceleration is reached, alert detected (fall)
     */
    private static double UPP_THRES = 14.0;

    /**
     * After we have detected a movement (started,  passed the upper threshold) we lose the movement and need to detect absolute rest (someone has picked up the phone).
     * That is to "correct" false alarms: We need to have a very lax threshold here because a victim may twitch slightly under pain etc., but the phone must be relatively safe.
     * The false-alarm low and up thres define the value to avoid in order to detect that
     * - the phone has been picked up if value < FALSE_ALARM_LOW_THRES or > FALSE_ALARM_UPP_THRES
     * - or that there was still undetected movement if FALSE_ALARM_LOW_THRES < value < FALSE_ALARM_UPP_THRES
     */
    private static double FALSE_ALARM_LOW_THRES = 7.0;

    /**
     * Upper false alarm threshold.
     * For thresholds, see {@link #FALSE_ALARM_LOW_THRES}
     */
    private static double FALSE_ALARM_UPP_THRES = 15.0;

    /**
     * To avoid false alarms, if there has been too much movement between reaching the lower and the upper threshold,
     * the event will be totally ignored when this counter exceeds this value.
     * The counter is increased with every sample after the lower threshold was reached.
     */
    private static final int MAX_MOVES_BETWEEN_THRESHOLD = 16;

    /**
     * To avoid false alarms, we should have realistically experienced a reasonably long period of movement detection
     * before a reading outside the false alarm thresholds is taken as the phone having been picked up.
     */
    private static final int MIN_MOVES_ON_FLOOR = 400;

    private FallStatus      m_fallStatus;   // Keeps the current ManDownStatus

    int sensorEventCounter              = 0;

    private Sensor m_Accelerometer;
    private SensorManager sensorManager;
    private SharedPreferences m_sharedPreferences        = null  ;

    private boolean m_bBatteryCharging = false;

    private final GravityBaselineCollector mGravityBaselineCollector = new GravityBaselineCollector();

    private Uri m_uriSound         = null  ;  // URI to the soundfile (countdown)
    private Uri m_uriSoundAfterAlarm       = null  ;  // URI to the soundfile that is played after the alerts was sent

    private MediaPlayer m_MediaPlayer    = null  ;   //Mediaplayer reference to play sounds
    private AudioManager m_audioManager    = null   ;

    private NotificationManager m_notificationManager;


    private PowerManager.WakeLock m_wakeLock  = null ;



    private ManDown() {}

    public static ManDown getInstance() {
        return INSTANCE;
    }

    /**
     * General initialization of ManDown
     */
    public void initialize(MobiService mobiService) {
        m_context = mobiService;
        m_sharedPreferences = NApplication.getApplicationSharedPreferences();
        m_sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        enabled = m_sharedPreferences.getBoolean( "useManDown",false );
        m_notificationManager  = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        int autoSensiValue = m_sharedPreferences.getInt("mdSensi", 100);
        computeSensitivityFactor(autoSensiValue);



        sensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
        if(null == sensorManager) {
            // This is a severe issue - it does not make sense to go on
            L.e("SensorManager is null in ManDown. No LWP functionality available.");
            // Returning here leaves the accelerometer, vibrator, audio and player fields null.
            return;
        }

        m_Accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        m_vibrator = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);

        m_bDetectFall              = m_sharedPreferences.getBoolean("mdFall", true);
        m_bDetectNoMovement        = m_sharedPreferences.getBoolean("mdNoMovement", true);
        m_bDetectLossOfVerticality = m_sharedPreferences.getBoolean("mdLossOfVerticality", true);
        m_lossOfVertAngle        = Integer.parseInt(m_sharedPreferences.getString("mdLossOfVerticalityAngle", "30"));
        m_lossOfVertTimeOut      = Integer.parseInt(m_sharedPreferences.getString("mdLossOfVerticalityTimeout", "20"));
        m_audioManager           = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        m_MediaPlayer            = new MediaPlayer()                                  ;
        updateRingtoneUris();

        resetCountersAndState();

        initSyncMessages();

        // We cannot know the charging state if we do not ask the battery here
        m_mainThreadHandler.postDelayed(() -> {
            // Until this runs, the charging flag stays false. Later changes arrive only through
            // the power broadcasts while the receiver is registered.
            setBatteryCharging(PhoneStatusService.getBatteryInformation().charging);
        }, 2000L);
    }

    private void initSyncMessages() {
        // Send the lwp state to the server to sync out status messages
        m_context.getConnectionManager().getConnectionMonitor().getListenerList()
                .addStronglyHeld((ConnectionMonitor.IConnectionListener) (connectionManager, connected) -> {
            // On every reconnect the current LWP state is sent again so the server matches it.
            // This is skipped when ManDown is disabled or the event is a disconnect.
            if(!m_sharedPreferences.getBoolean("useManDown", false)) return;
            if(!connected) return;

            if(lwpModeActive) {
                connectionManager.startLoneWorker();
            }
            else {
                connectionManager.stopLoneWorker();
            }
        });
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A switch on a null String throws a NullPointerException, so a null key is mapped to "",
        // which matches no case.
        if(key == null) key = "";
        switch(key) {
            case "mdNomovementTimeout":
                m_NoMovementTimeout = Integer.parseInt(Utils.getPrefString(sharedPreferences, key, "60"));

                initNoMovementCounter();
                break;

            case "mdCalibMax":
                m_NoMovMax = Double.parseDouble(Utils.getPrefString(sharedPreferences, key, "0"));
                L.i("No movement calibration changed: " + m_NoMovMax);
                break;

            case "mdLossOfVerticalityAngle":
                m_lossOfVertAngle = Integer.parseInt(Utils.getPrefString(sharedPreferences, key, "30"));
                break;

            case "mdLossOfVerticalityTimeout":
                m_lossOfVertTimeOut = Integer.parseInt(Utils.getPrefString(sharedPreferences, key, "20"));
                initLossOfVertCounter();
                break;

            case "mdFall":
                m_bDetectFall = sharedPreferences.getBoolean(key, true);
                break;

            case "mdNoMovement":
                m_bDetectNoMovement = sharedPreferences.getBoolean(key, true);
                initNoMovementCounter();
                break;

            case "mdSensi":
                int newPercentValue = sharedPreferences.getInt(key, 100);
                computeSensitivityFactor(newPercentValue);
                break;

            case "mdBatteryMode":
                // startLock creates a lock only when none is held, so the old lock must be
                // released first for the new mode to apply.
                if(sensorMonitoringActive) {
                    // Reload the wake lock
                    stopLock();
                    String lockType = Utils.getPrefString(sharedPreferences, key, "DN");
                    startLock(lockType);
                }
                break;

            case "mdLossOfVerticality":
                m_bDetectLossOfVerticality = sharedPreferences.getBoolean(key, true);
                initLossOfVertCounter();
                break;

            case "useManDown":
                enabled = m_sharedPreferences.getBoolean( "useManDown",false );
                // Only sensor monitoring stops here; lwpModeActive is not changed.
                if(!enabled) {
                    // If disabled in settings, we also immediately stop detecting lwp state (sensor callbacks etc.)
                    deactivateSensorMonitoring();
                }
                break;
        }
    }

    public boolean startLoneWorker() {
        if(lwpModeActive) return false;
        L.h("LoneWorkerProtectionMode STARTED!");
        MobiService mobiService = NReceiver.getMobiService();
        // LWP only starts with a server connection. Sensors are activated only after the server
        // has been told.
        if(null != mobiService && mobiService.isConnectedToAnyServer()) {
            // Start the LWP procedure at the server
            mobiService.startLoneWorker();
            lwpModeActive = true;
            activateSensorMonitoring();
            return true;
        }
        return false;
    }

    public void stopLoneWorker() {
        if(!lwpModeActive) return;
        L.h("LoneWorkerProtectionMode STOPPED!");

        MobiService mobiService = NReceiver.getMobiService();
        if(mobiService != null) {
            mobiService.stopLoneWorker();
        }
        else {
            L.e("Can not tell the server about stopped LWP: No active MobiService!");
        }

        // Local state is cleared even when the server could not be told.
        lwpModeActive = false;

        deactivateSensorMonitoring();
    }

    private void activateSensorMonitoring() {
        if(sensorMonitoringActive) return;

        sensorMonitoringActive = true;

        // No loss-of-verticality timer while charging. calculateLossOfVerticality tolerates the
        // null timer.
        if(m_bDetectLossOfVerticality && !m_bBatteryCharging) {
            initLossOfVertCounter();
        }

        if(m_bDetectNoMovement) {
            m_NoMovMax = Double.parseDouble(Utils.getPrefString(m_sharedPreferences, "mdCalibMax", "0"));

            // 0 means not calibrated. No timer is created then, and no-movement detection cannot
            // fire.
            if(m_NoMovMax == 0) {
                Toast.makeText(m_context, R.string.calibrate_mandown, Toast.LENGTH_LONG).show();
            }
            else {
                m_NoMovementTimeout = Integer.parseInt(m_sharedPreferences.getString("mdNomovementTimeout", "60"));
                if(m_NoMovementTimeout > 0  && !m_bBatteryCharging) {
                    initNoMovementCounter();
                }
            }
        }

        String lockType = Utils.getPrefString(m_sharedPreferences, "mdBatteryMode", "DN");
        startLock(lockType);


        // Make sure our state (registered listeners etc.) corresponds to our internal state.
        resetCountersAndState();
        // The state is reset before registering so the first processed sample starts from
        // NVManIsUP. The timers were created above, before any callback can arrive.
        registerForSensorCallbacks();

        L.h("ManDown now ACTIVE");
    }

    public void deactivateSensorMonitoring() {
        if(!sensorMonitoringActive) return;

        sensorMonitoringActive = false;

        stopLock();

        unregisterForSensorCallbacks();

        L.h("ManDown now INACTIVE");
    }


    private void resetCountersAndState() {
        m_fallStatus = FallStatus.NVManIsUP;
        m_iMovementCount = 0;
        m_iFallCount     = 0;
    }


    private void registerForSensorCallbacks() {
        if (m_bSensorRegistered) {
            //sensor is already started, do not initialize again!
            L.d("Not restarting sensor: Already started");
        } else {
            L.d("Start Phone position sensor");
            sensorManager.registerListener(this, m_Accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            m_bSensorRegistered = true;

            // Dito with broadcast receivers
            IntentFilter filter = new IntentFilter("MANDOWN_POPUP_IS_OK");
            filter.addAction("MANDOWN_POPUP_SEND_NOW");
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            // From API 33 (TIRAMISU) the export flag is passed, below it ContextCompat requires the
            // app's own signature permission. Either way only this app and the system can deliver
            // these actions, including the popup actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                m_context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                ContextCompat.registerReceiver(m_context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
    }


    public void unregisterForSensorCallbacks() {
        // unregisterReceiver throws for a receiver that is not registered, so both unregisters
        // stay behind this flag.
        if (m_bSensorRegistered) {
            L.d("Stop Phone position sensor");
            sensorManager.unregisterListener(this);
            m_bSensorRegistered = false;

            m_context.unregisterReceiver(this);

        }

        // Timers are cancelled even when nothing was registered.
        if (null != mNoMovementCountDown) {
            mNoMovementCountDown.cancel();
        }

        if (null != mLossOfVertCountDown) {
            mLossOfVertCountDown.cancel();
        }
    }

    public Sensor getSensor() {
        return m_Accelerometer;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        L.d("onAccuracyChanged sensor: " + sensor.getName() +  "   accuracy: " + accuracy);
    }

    private int m_NoMovementTimeout = 0;

    private void initNoMovementCounter(){

        if(mNoMovementCountDown != null){
            mNoMovementCountDown.cancel();
        }
        m_bIsNoMovementCounterStarted = false;

        // onTick is unused. onFinish runs once the full timeout has elapsed, e.g. 60 s -> 60000
        // ms. A timeout of 0 finishes as soon as the timer is started.
        mNoMovementCountDown = new CountDownTimer(
                1000L * (m_NoMovementTimeout),
                1000L) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                L.w("NO MOVEMENT DETECTED!");
                startLongLieDetection(at.newvoice.mobicall.R.string.manDownTest_noMovement_header);
            }

        };
    }

    private void initLossOfVertCounter(){
        if(mLossOfVertCountDown != null){
            mLossOfVertCountDown.cancel();
        }
        m_bIsLossOfVertCounterStarted = false;

        mLossOfVertCountDown = new CountDownTimer(
                1000L * (m_lossOfVertTimeOut),
                1000L) {
            @Override
            public void onTick(long millisUntilFinished){}

            @Override
            public void onFinish() {
                L.w("LOSS OF VERTICALITY DETECTED!");
                startLongLieDetection(at.newvoice.mobicall.R.string.manDownTest_lossOfVerticality_header);
            }

        };
    }



    //Check min time and movement based on phone orientation

    /**
     * Called when the phone receives new accelerometer data. This precedes 3 different computations based on the acceleration vector
     * - falling down
     * - no movement detected
     * - loss of verticality
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(m_bBatteryCharging)return;

        // Not used in LWP, therefore ignored
        if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        // TODO: Possibly replace by mGravityBaselineCollector
        if(++sensorEventCounter < 12) return;


        // For each enabled event, we calculate the new acceleration vector and fill in the required values
        if(m_bDetectFall) {
            calculateFallDown(event);
        }

        if(m_bDetectNoMovement) {
            calculateNoMovement(event);
        }

        if(m_bDetectLossOfVerticality) {
            calculateLossOfVerticality(event, m_lossOfVertAngle);
        }
        // Only every 12th event is processed: the counter is pre-incremented and compared with 12,
        // then reset here. All three detectors and the sample counts below
        // (MAX_MOVES_BETWEEN_THRESHOLD, MIN_MOVES_ON_FLOOR) therefore count processed samples, not
        // raw events.
        sensorEventCounter = 0;
    }

    private void calculateLossOfVerticality(SensorEvent event, int thresholdDegrees) {
        float[] normalizedValues = event.values.clone();
        float x = normalizedValues[0];
        float y = normalizedValues[1];
        float z = normalizedValues[2];
        float g = (float) Math.sqrt(x*x + y*y + z*z);
        normalizedValues[1] = y/g;

        // Angle of the device y axis above the horizontal. 90 means the phone stands upright, 0
        // means it lies flat. Example: y = 4.9, g = 9.8 gives asin(0.5) = 30 degrees, which
        // already counts as lost at the default angle of 30. A zero vector gives NaN, which
        // Math.round turns into 0, so it also counts as lying.
        int currentDegrees = (int)Math.round(Math.toDegrees(Math.asin(normalizedValues[1])));

        if (currentDegrees <= thresholdDegrees) {
            // Same rule as for no movement: start only once, so the timeout runs from the first
            // tilted sample. With no timer created yet (e.g. charging at activation), nothing
            // starts.
            if (!m_bIsLossOfVertCounterStarted) {
                if (null != mLossOfVertCountDown) {
                    mLossOfVertCountDown.start();
                    m_bIsLossOfVertCounterStarted = true;
                }
            }

            if(mLossOfVerticality) {
                // Broadcast the loss of verticality on first detection
                Utils.broadCastAction(NV_LOSS_OF_VERTICALITY);
                mLossOfVerticality = false;
            }
        } else {
            if (null != mLossOfVertCountDown) {
                mLossOfVertCountDown.cancel();
            }

            if (m_bIsLossOfVertCounterStarted) {
                // Returning upright cancels the whole alarm, but only if the running alarm is a
                // loss-of-verticality one.
                if(m_fallStatus == FallStatus.NVLongLieDetectionStarted
                        && m_iEmergencyMessage == at.newvoice.mobicall.R.string.manDownTest_lossOfVerticality_header) {
                    cancelManDownAlarm();   // Cancel all man down alarms no matter where the event occurred
                }
            }

            m_bIsLossOfVertCounterStarted = false;
            mLossOfVerticality = true;
        }

    }

    private void calculateNoMovement(SensorEvent event) {
        mGravityBaselineCollector.addSensorReading(event.values);

        // Baseline already subtracted
        double thresValueMovement = VectorUtils.length(mGravityBaselineCollector.computeAcceleration(event.values));

        //Start the counter when a timeout is set and the movement is below the calibrated maximum
        if (0 < m_NoMovementTimeout && thresValueMovement < m_NoMovMax) {
            //Don't start if counter is in progress or has finished
            if (!m_bIsNoMovementCounterStarted) {
                // The flag keeps each still sample from calling start() again. start() would
                // restart the full timeout, and the timer would never finish. With m_NoMovMax at 0
                // the length is never below it, so the timer never starts.
                if (null != mNoMovementCountDown) {
                    mNoMovementCountDown.start();
                    m_bIsNoMovementCounterStarted = true;
                }
            }
        } else {

            // Any sample above the calibrated maximum cancels the timer. The timeout therefore
            // measures continuous stillness.
            if (null != mNoMovementCountDown) {
                mNoMovementCountDown.cancel();
            }
            m_bIsNoMovementCounterStarted = false;
        }
    }
    /**
     * Compares the current acceleration vector with the previous ones. Depending on the status variable, different thresholds are used
     */
    private void calculateFallDown(SensorEvent event) {
        double rssq = VectorUtils.length(event.values);

        // A reading at or below LOW_THRES marks the start of a fall. The same sample is counted by
        // the block below, because the status is checked again there.
        if(m_fallStatus == FallStatus.NVManIsUP && rssq <= LOW_THRES) {
            updateFallStatus(FallStatus.NVLowerThresholdReached);
        }

        // Falling and passed the upper threshold with enough momentum in the meantime?
        // > Fall detected, initiate long-lie detection
        if(m_fallStatus == FallStatus.NVLowerThresholdReached) {
            // Counts processed samples since the lower threshold. A spike at or above UPP_THRES
            // moves on to a detected fall.
            m_iMovementCount++;
            L.d("Lower threshold reached, now rssq: " + rssq + " / required threshold: " + UPP_THRES);
            if(rssq >= UPP_THRES) {
                updateFallStatus(FallStatus.NVUpperThresholdReached);
            }
        }

        // To avoid false alarms, if there has been too much movement between the thresholds, we cancel everything
        if(m_iMovementCount>MAX_MOVES_BETWEEN_THRESHOLD) {
            // Checked before the fall branch, so a spike that arrives on the 17th counted sample
            // is still dropped and the state returns to NVManIsUP.
            L.d("False alarm, movement count was: " + m_iMovementCount);
            resetCountersAndState();
        }


        // startLongLieDetection moves the status to NVLongLieDetectionStarted. The block below
        // therefore already runs for this same sample.
        if(m_fallStatus == FallStatus.NVUpperThresholdReached) {
            // We have detected a fall down - but we need to distinguish that from a transient increase due to g-sensor sensitivity
            // We call this phase the "countdown" where we wait for the total fall down to end
            L.w("FALL DETECTED!");
            m_iMovementCount = 0;
            m_iFallCount     = 0;

            startLongLieDetection(R.string.man_down_act_longlie_act_title);
        }

        // Now that we detected fall down, we need to make sure the man does not drop the phone if he falls with it in his hand (so that he could press the OK by himself)
        // If we are during a detection countdown, we have to detect quasi-absolute rest to be absolutely sure that the phone has been picked up
        if(m_fallStatus == FallStatus.NVLongLieDetectionStarted || m_fallStatus == FallStatus.NVManNoResponse) {
            // The pickup check applies only while the active alarm is a no-movement alarm. It runs
            // both during the countdown and after the alarm was sent.
            if(m_iEmergencyMessage == at.newvoice.mobicall.R.string.manDownTest_noMovement_header) {

                // Now we know if we are in a fall-event or no-movement-event - we hence count the movements
                m_iFallCount++;

                // After more than 400 processed samples (about 4800 raw events), a single reading
                // outside the false-alarm band cancels the alarm. m_iFallCount is cleared only by
                // resetCountersAndState.
                if(m_iFallCount>MIN_MOVES_ON_FLOOR) {

                    // If the movement event is not distributed (random movements) it tells us that the phone has been picked up
                    if(rssq<FALSE_ALARM_LOW_THRES || rssq>FALSE_ALARM_UPP_THRES) {
                        L.d("Mov count " + m_iFallCount + " False alarm. Phone has been picked up on rssq=" + rssq);
                        cancelManDownAlarm();
                    }

                }
            }
        }

    }

    private void updateFallStatus(FallStatus fallStatus) {
        m_fallStatus = fallStatus;
    }

    

    /**
     * Starts the long lie detection. This means the various countdowns like the "send alarm countdown" and popups, sounds or vibrations are initiated,
     * but it does NOT control / compute the status of the phone (position etc.) - that part is executed in calculate...
     *
     * @param emergency string.xml resource ID of the emergency name. Currently used: manDownTest_lossOfVerticality_header, man_down_act_longlie_act_title, manDownTest_noMovement_header
     */
    private void startLongLieDetection(final int emergency) {
        // Must run first: the vibrate, sound and delay fields read below come from the preferences
        // of this emergency type.
        fetchPrefForEmergencyType(emergency);

        updateFallStatus(FallStatus.NVLongLieDetectionStarted);

        m_iEmergencyMessage = emergency;

        // Request location update
        if (NApplication.getApplicationSharedPreferences().getBoolean("cbSendPosition", false)) {
            LocationService.triggerCurrentLocationRefresh();
        }

        ManDownCountdownPopUp.show(NApplication.CONTEXT, emergency, m_bSecBeforeAlertIsSent);

        L.d("Will send the alarm in " + m_bSecBeforeAlertIsSent + " seconds");

        // Removing first keeps a single pending send job. A repeated trigger restarts the delay
        // instead of sending twice.
        m_mainThreadHandler.removeCallbacks(m_ManDownAlarmSendJob);
        m_mainThreadHandler.postDelayed(m_ManDownAlarmSendJob, m_bSecBeforeAlertIsSent * 1000L);

        if(m_bVibrate) {
            // No delay, 200 ms on, 500 ms off, repeating from index 0 until the vibrator is
            // cancelled.
            m_vibrator.vibrate(new long[]{0,200,500}, 0);
        }

        if(m_bPlaySound) {
            updateRingtoneUris();
            if(m_bSecBeforePlaySound == 0) {
                playSound(m_uriSound);
            }
            else {
                // Posted on m_ringingHandler so cancelManDownAlarm can remove the delayed start.
                m_ringingHandler.postDelayed(m_ringStartJob, m_bSecBeforePlaySound * 1000L);
            }
        }
    }

    /**
     * This is invoked when the "send no response" alarm is to be sent.
     */
    private final Runnable m_ManDownAlarmSendJob = () -> {
        // Stops the countdown vibration and sound before the after-alarm ones may start.
        stopLongLieDetection();

        // From here canBeCancelled returns true.
        updateFallStatus(FallStatus.NVManNoResponse);

        L.w("Send Man Down alarm!");
        Utils.broadCastAction("MANDOWN_NO_RESPONSE");

        if(shouldPlaySoundAfterAlarmSentPref(m_iEmergencyMessage)) {
            playSound(m_uriSoundAfterAlarm);
        }
        if(shouldVibrateAfterAlarmSentPref(m_iEmergencyMessage)) {
            // 500 ms on, 10 ms off, repeating. This runs until stopLongLieDetection cancels the
            // vibrator.
            m_vibrator.vibrate(new long[]{0,500,10}, 0);
        }
    };


    private void updateRingtoneUris() {
        // Load the selected ringtone to the uris
        Uri uriSound = FileUtils.getRingtoneFromResources( m_context,  m_sharedPreferences.getString(  "mdCountdownRingtone", null));

        // Used as the default when no ringtone is found for the preference. updateRingtoneUris
        // runs before each countdown sound, so preference changes take effect.
        if (uriSound == null) {
            // Use this as a default
            uriSound = Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/2131689484");
        }

        m_uriSound = uriSound;
        m_uriSoundAfterAlarm = uriSound;  // Same sound here
    }

    /**
     * Canceles the current ManDown alarm and resets all countdowns etc.
     */
    public void  cancelManDownAlarm(){
        m_mainThreadHandler.removeCallbacks(m_ManDownAlarmSendJob);

        stopLongLieDetection();

        if (0 != m_iEmergencyMessage) {
            L.i("Cancelled ManDown Alarm: " + m_context.getResources().getString(m_iEmergencyMessage));
        }
        else {
            L.i("Cancelled ManDown Alarm without emergency code!");
        }
        Utils.broadCastAction("MANDOWN_RECOVERED");
        stopPlayingSound();

        m_ringingHandler.removeCallbacks(m_ringStartJob);

        // Clears the started flags so the next tilted or still sample can start its timer again.
        // m_iEmergencyMessage keeps the last type.
        m_bIsLossOfVertCounterStarted = false;
        m_bIsNoMovementCounterStarted = false;

        resetCountersAndState();

    }

    private void stopLongLieDetection() {
        if(m_vibrator != null) {
            m_vibrator.cancel();
        }
        stopPlayingSound();
    }

    /**
     * Plays the given sound in endless loop.
     * @param soundUri android sound uri: Can be obtained from resources, (TODO: or a sound file)
     */
    private void playSound(final Uri soundUri) {
        try {
            // reset() returns the player to the idle state, so setDataSource is allowed even after
            // an earlier playback. Errors are logged and the method goes on.
            m_MediaPlayer.reset();
            m_MediaPlayer.setDataSource(NApplication.CONTEXT, soundUri);
        }
        catch (Exception e) {
            L.e(e);
        }
        // The stream type must be set before prepare. Playing on the ring stream lets unMutePhone
        // raise its volume.
        m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        unMutePhone();

        m_MediaPlayer.setLooping(true);

        try {
            m_MediaPlayer.prepareAsync();
        }
        catch (IllegalStateException e) {
            L.e(e);
        }

        m_MediaPlayer.setOnPreparedListener(MediaPlayer::start);

        m_MediaPlayer.setOnErrorListener((mediaPlayer, i, i1) -> {
            mediaPlayer.reset();
            return false;
        });
    }

    private void stopPlayingSound() {
        if(m_MediaPlayer.isPlaying()) {
            m_MediaPlayer.stop();
        }
    }

    public void sendAlarmNow() {
        m_mainThreadHandler.removeCallbacks(m_ManDownAlarmSendJob);
        // Goes through the same handler and job as the timed send, so a pending delayed send is
        // replaced, not added.
        m_mainThreadHandler.postDelayed(m_ManDownAlarmSendJob, 0);
    }

    //Do unmute of the phone (silent mode)
    private void unMutePhone() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (m_notificationManager != null) {
                // From API 23 the ringer mode may only be changed with notification policy (Do Not
                // Disturb) access. Without it the volume stays unchanged and only an error is
                // logged.
                if (m_notificationManager.isNotificationPolicyAccessGranted()) {

                    // We are allowed to change the Do Not Disturb state.
                    int maxVolume = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

                    m_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    m_audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_PLAY_SOUND);
                    m_MediaPlayer.setVolume(1, 1);
                } else {
                    L.e("We have no permission to change Do Not Disturb State!");
                }
            }
        }
        else {
            int maxVolume = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            m_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            m_audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_PLAY_SOUND);
            m_MediaPlayer.setVolume(1, 1);
        }
    }

    /**
     * Re-applies ringer mode and maximum ring volume, but only while a sound is playing.
     */
    public void checkVolumeLevels() {
        if (null != m_MediaPlayer && m_MediaPlayer.isPlaying()) {
            unMutePhone();
        }
    }

    private MobiService m_context = null ;

    private final Runnable m_ringStartJob = () -> playSound(m_uriSound);

    private final Handler m_ringingHandler = new Handler();


    /**
     * Broadcast events from the system will be delivered to this method
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Power actions update the charging flag before the null check. equals on a constant is
        // simply false for null.
        String action = intent.getAction();

        // For power related actions, we update the charging state
        if      (Intent.ACTION_POWER_DISCONNECTED.equals(action)) setBatteryCharging(false);
        else if (Intent.ACTION_POWER_CONNECTED.equals(action)) setBatteryCharging(true);


        if (null == action) return; // Defensive. Should never happen

        if (action.equalsIgnoreCase("MANDOWN_POPUP_IS_OK")) {
            // User has cancelled the alert
            cancelManDownAlarm();
        } else if (action.equalsIgnoreCase("MANDOWN_POPUP_SEND_NOW")) {
            // User wants the vibration/sound stoppend and the alarm immediately
            sendAlarmNow();
        }
        else if(action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
            // Launch an overlay activity widget as soon as the screen powers down - if the display is not turned on,
            // we cannot switch from MobiCall to LWP application and hence not use the Power Button functionality
            // The screen will however only power down after the set screen lock delay elapsed (ignoring power button)
            MobiService mobiService = NReceiver.getMobiService();
            mobiService.launchMandownStandbyActivityOnPowerDown();
        }
        else if((m_bDetectNoMovement || m_bDetectLossOfVerticality) && action.equals(Intent.ACTION_POWER_CONNECTED)) {

            // We can no longer ask the battery for its charging state once we are charging,
            // so we have to do some mental gymnastics with whatever the sensor is telling us
            if(mNoMovementCountDown != null) mNoMovementCountDown.cancel();
            // While charging, onSensorChanged returns at once, so nothing restarts these timers
            // until power is disconnected.
            if(mLossOfVertCountDown != null) mLossOfVertCountDown.cancel();
            Toast.makeText(context, R.string.man_down_device_charging, Toast.LENGTH_LONG).show();
        }
        else if((m_bDetectNoMovement || m_bDetectLossOfVerticality) && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

            // Fresh timers are created but not started. The next qualifying sample starts them.
            initNoMovementCounter();
            initLossOfVertCounter();
            Toast.makeText(context, R.string.man_down_device_discharging, Toast.LENGTH_LONG).show();
        }
    }

    /**
     *
     * @return True if the man-down alarm has already been sent because there was no response.
     */
    public boolean canBeCancelled() {
        // True only after the send job has run, until a cancel resets the state.
        return (m_fallStatus == FallStatus.NVManNoResponse);
    }

    /**
     *
     * @return True if we are currently in the given Lone Worker Protection mode.
     */
    public boolean isLwpActive() {
        return lwpModeActive;
    }


    /**
     * Acquires a wake lock of the type given by the battery mode preference ("DN" acquires none)
     */
    public void startLock( String sPrefStr ) {
        if (sPrefStr.equals("DN")) {
            return;
        }

        // ReCalculate lock type
        int wakeflags = sPrefStr.equals("CPU") ? PowerManager.PARTIAL_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK;

        PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);

        // Create the lock if it does not already exist
        if( null == m_wakeLock &&  null != pm ) {
            // Acquired without a timeout; it is held until stopLock. "CPU" gives a partial lock,
            // any other value except "DN" a screen-dim lock.
            m_wakeLock = pm.newWakeLock( wakeflags,  m_context.getString( at.newvoice.mobicall.R.string.app_name_mobicall ) );
            if( null != m_wakeLock ) {
                m_wakeLock.acquire();
            }
        }
    }


    public void stopLock() {
        // Does nothing if the wake-lock is removed
        if(null == m_wakeLock) return;
        m_wakeLock.release();
        // Nulling it lets the next startLock create a lock of the current type.
        m_wakeLock = null;
    }


    /** Possible values for the fall status from the physical movement of the cell phone */
    private enum FallStatus {
        /**
         * Initial and reset state; a dip below LOW_THRES leaves it.
         */
        NVManIsUP, // No alert defined or this is irrelevant when not turned on
        NVLowerThresholdReached,
        /**
         * Transient: set and turned into NVLongLieDetectionStarted within the same sample.
         */
        NVUpperThresholdReached, // Fall detected, the long-lie detection is started next
        NVLongLieDetectionStarted,
        /**
         * Set by the send job. The no-movement pickup check still runs in this state.
         */
        NVManNoResponse, // Timeout detected - automatically send the condition
    }


    private void setBatteryCharging(boolean charging) {
        m_bBatteryCharging = charging;
        L.i("Battery is charging: " + charging);
    }

    /**
     * Computes and updates the thresholds depending on the given sensitivity value
     * @param iSensitivityValue Sensitivity value as a percent
     */
    private static void computeSensitivityFactor(int iSensitivityValue) {
        // Percent to factor, e.g. 80 -> 0.8. These static thresholds are shared by every caller
        // and replace the initial field values as soon as initialize runs.
        double isens = iSensitivityValue / 100.00;

        double BASE_LOW_THRES   = 8.00;                // 8
        double BASE_UPP_THRES   = 16.00;               // 16

        double BASE_FA_LOW_THRES = 7.50;               // 7.5
        double BASE_FA_UPP_THRES = 15.00;              // 15


        // With the percent scaled to a factor, the lower thresholds scale up and the upper ones
        // scale down, so a higher setting narrows both bands. At 100 the thresholds are 8 - 16 and
        // 7.5 - 15. At 80 (0.8) they are 6.4 - 20 and 6.0 - 18.75, so a fall needs a deeper dip
        // and a harder impact. At 125 they are 10 - 12.8 and 9.375 - 12.
        LOW_THRES = BASE_LOW_THRES * isens;
        UPP_THRES = BASE_UPP_THRES / isens;
        FALSE_ALARM_LOW_THRES = BASE_FA_LOW_THRES * isens;
        FALSE_ALARM_UPP_THRES = BASE_FA_UPP_THRES / isens;

        L.i("Sensitivity adapted. New thresholds: " + LOW_THRES + " - " + UPP_THRES + ". False alarm thresholds: " + FALSE_ALARM_LOW_THRES  + " - " + FALSE_ALARM_UPP_THRES);
    }


    /**
     * Gets certain notification prefs from @SharedPreferences depedending on the given alarm type
     * @param emergencyStringRes string resource ID of the emergency type
     */
    private void fetchPrefForEmergencyType( int emergencyStringRes) {
        // Unknown types get no vibration, no sound and a 10 second send delay.
        if(emergencyStringRes == at.newvoice.mobicall.R.string.manDownTest_lossOfVerticality_header) {
            m_bVibrate    = m_sharedPreferences.getBoolean(  "cbVibrateOnLossOfV", true );
            m_bPlaySound  = m_sharedPreferences.getBoolean(  "cbPlaySoundOnLossOfV", true );
            m_bSecBeforePlaySound  = Integer.parseInt( Utils.getPrefString( m_sharedPreferences, "mdSecBeforePlaySoundLossOfV", "0")   );
            m_bSecBeforeAlertIsSent  = Integer.parseInt( Utils.getPrefString(  m_sharedPreferences,"mdSecBeforeAlarmIsSentLossOfV",  "10" )  );
        }
        else if(emergencyStringRes == R.string.man_down_act_longlie_act_title) {
            m_bVibrate    = m_sharedPreferences.getBoolean(  "cbVibrateOnFall", true );
            m_bPlaySound  = m_sharedPreferences.getBoolean(  "cbPlaySoundOnFall", true );
            m_bSecBeforePlaySound  = Integer.parseInt( Utils.getPrefString( m_sharedPreferences,"mdSecBeforePlaySoundFall", "0")   );
            m_bSecBeforeAlertIsSent  = Integer.parseInt(  Utils.getPrefString(  m_sharedPreferences, "mdSecBeforeAlarmIsSentFall",  "10" ));
        }
        else if(emergencyStringRes == at.newvoice.mobicall.R.string.manDownTest_noMovement_header) {
            m_bVibrate    = m_sharedPreferences.getBoolean(  "cbVibrateOnNoMovement", true );
            m_bPlaySound  = m_sharedPreferences.getBoolean(  "cbPlaySoundOnNoMovement", true );
            m_bSecBeforePlaySound  = Integer.parseInt(  Utils.getPrefString(  m_sharedPreferences,"mdSecBeforePlaySoundNoMovement", "0") );
            m_bSecBeforeAlertIsSent  = Integer.parseInt(  Utils.getPrefString(  m_sharedPreferences,"mdSecBeforeAlarmIsSentNoMovement",  "10" ) );
        }
        else {
            // This should never happen.
            m_bVibrate    = false;
            m_bPlaySound  = false;
            m_bSecBeforePlaySound  = 0;
            m_bSecBeforeAlertIsSent  = 10;
        }
    }

    /**
     * Gets certain notification prefs from @SharedPreferences depedending on the given alarm type
     * @param emergencyStringRes string resource ID of the emergency type
     * @return If the pref contains any setting for the given emergency event
     */
    private boolean shouldPlaySoundAfterAlarmSentPref(int emergencyStringRes) {
        if (emergencyStringRes == at.newvoice.mobicall.R.string.manDownTest_lossOfVerticality_header) {
            return m_sharedPreferences.getBoolean(  "cbPlaySoundAfterAlarmIsSentLossOfV", true );
        } else if (emergencyStringRes == R.string.man_down_act_longlie_act_title) {
            return m_sharedPreferences.getBoolean(  "cbPlaySoundAfterAlarmIsSentFall", true );
        } else if (emergencyStringRes == at.newvoice.mobicall.R.string.manDownTest_noMovement_header) {
            return m_sharedPreferences.getBoolean(  "cbPlaySoundAfterAlarmIsSentNoMovement", true );
        } else {
            return false;
        }
    }


    /**
     * Gets certain notification prefs from @SharedPreferences depedending on the given alarm type
     * @param emergencyStringRes string resource ID of the emergency type
     * @return If the pref contains any setting for the given emergency event
     */
    private boolean shouldVibrateAfterAlarmSentPref(int emergencyStringRes) {
        if (emergencyStringRes == at.newvoice.mobicall.R.string.manDownTest_lossOfVerticality_header) {
            return m_sharedPreferences.getBoolean(  "cbVibrateAlarmIsSentLossOfV", true );
        } else if (emergencyStringRes == R.string.man_down_act_longlie_act_title) {
            return m_sharedPreferences.getBoolean(  "cbVibrateAlarmIsSentFall", true );
        } else if (emergencyStringRes == at.newvoice.mobicall.R.string.manDownTest_noMovement_header) {
            return m_sharedPreferences.getBoolean(  "cbVibrateAlarmIsSentNoMovement", true );
        } else {
            return false;
        }
    }
}
