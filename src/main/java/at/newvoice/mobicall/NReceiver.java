/*
 * Routes system broadcasts (Bluetooth, NFC, battery, connectivity, WiFi, boot, screen, headset,
 * volume) and app-internal action strings to the right handler by a switch on the intent action.
 * Most cases forward to the one MobiService held in a static field shared by every receiver
 * instance; UI cases go to a RecordsActivity or DetailFragment that callers register through
 * setters; others reach singletons such as SIPService and ManDown, or raise alarms through
 * TaeAlarmBroadcast with numeric codes. Several cases call the service without a null check, so
 * setMobiService must run before those broadcasts arrive. SOS key handling spreads across key-down
 * and key-up broadcasts using a static flag and a delayed runnable.
 */
package at.newvoice.mobicall;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;
import at.newvoice.mobicall.ui.countdown.TaeCountdownPopUp;
import at.newvoice.mobicall.ui.details.DetailFragment;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.fcm.FcmMessagingService;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.lwp.ManDown;
import ch.newvoice.mobicall.lwp.ManDownTestActivity;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.BluetoothUtils;
import ch.newvoice.mobicall.util.Utils;

/**
 * BroadcastReceiver for all actions that happen in the system.
 * Uses the mobicall service as static class member to have direct access to its methods.
 */
public class NReceiver extends BroadcastReceiver
{
    /**
     * Contains a reference to the running mobicall service. Since it's a static object, it can be used
     * to make up a direct communication between the two classes.
     */
    private static MobiService m_mobiService = null;

    /**
     * Shared by all instances. In LONG mode it turns true once the key has been held past the
     * configured delay; in the other mode it marks a first key release that is waiting for a
     * second one.
     */
    private static boolean m_SOSKeyDown = false;
    /**
     * Each instance has its own handler, so removeCallbacks only cancels a runnable posted by this
     * same receiver instance.
     */
    private final Handler mSOSKeyHandler = new Handler();
    /**
     * Flips the flag instead of setting it. In LONG mode a pending false becomes true (held long
     * enough); in the other mode a true set by the first release goes back to false when the
     * double-press window runs out.
     */
    private final Runnable sosKeyRunnableSet = () -> {
        m_SOSKeyDown = !m_SOSKeyDown;
        L.d("Set SOS key down to " + m_SOSKeyDown + " after timer");
    };

    private RecordsActivity m_recordsActivity;

    /**
     * Sets the reference of the mobicall service shared by all receiver instances.
     *
     * @param m_mobiService -  the mobicall service
     */
    public void setMobiService(MobiService m_mobiService)
    {
        // Assigns the static field, so calling this on any instance changes the service seen by
        // all receivers.
        NReceiver.m_mobiService = m_mobiService;
    }

    public static MobiService getMobiService()
    {
        return m_mobiService;
    }

    /**
     * Per-instance time of the last battery-low alarm. Starting at 0 lets the first low reading
     * fire at once, because the current time is far beyond 0 plus any repeat interval.
     */
    private long mLastBatteryAlarmLaunchedTimeStamp = 0;

    public void setRecordsActvity(RecordsActivity recordsActivity)
    {
        m_recordsActivity = recordsActivity;
    }

    private DetailFragment m_detailsFragment;

    public void setDetailFragment(DetailFragment detailsFragment)
    {
        m_detailsFragment = detailsFragment;
    }

    /**
     * Dispatches the received broadcast to the mobicall service, the records activity or the detail fragment
     * depending on its action.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Application context used when sending the man-down alarm codes.
        Context ctx = context.getApplicationContext();
        String action = intent.getAction();
        Bundle extras;
        // Read by the SOS key cases for the behavior mode and delay.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A switch on a null String throws NullPointerException, so a missing action is rejected
        // here.
        if (action == null)
        {
            L.e("No action with received intent: " + intent + ". Aborted.");
            return;
        }

        switch (action)
        {
            case "NV_START_DOWNLOAD":
                if (m_detailsFragment != null) {
                    // The fragment only gets download progress while one has been registered
                    // through setDetailFragment.
                    m_detailsFragment.showStatusBar(intent.getExtras().getInt("NV_START_DOWNLOAD_SIZE"));
                }
                break;
            case "NV_UPDATE_DOWNLOAD":
                if (m_detailsFragment != null) {
                    m_detailsFragment.updateStatusBar(intent.getExtras().getInt("NV_UPDATE_DOWNLOAD_SIZE"));
                }
                break;
            case "NV_BROADCAST_TAE":
                extras = intent.getExtras();
                if (extras == null) {
                    L.e("TAE extras missing! Can not trigger alarm!");
                    break;
                }
                // Bundle.getInt yields 0 for a missing type or location key.
                launchTAE(extras.getInt("NV_BROADCAST_TAE_TYPE"), extras.getInt("NV_BROADCAST_TAE_LOCATION"));
                break;

            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Only STATE_OFF and STATE_ON are acted on; transitional states and a missing
                // extra (-1) fall through.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    L.v("Bluetooth is switched off. External BLE Buttons and Beacon localization will not work anymore!!");
                    m_mobiService.onBluetoothDisabled();
                    if (m_recordsActivity != null) {
                        m_recordsActivity.updateBluetoothIcon(true, BluetoothAdapter.STATE_OFF);
                    }
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    L.v("Bluetooth is switched ON");
                    // Bluetooth coming back restarts the services through the application instead
                    // of a service callback.
                    NApplication.startServices(context);

                    if (m_recordsActivity != null) {
                        m_recordsActivity.updateBluetoothIcon(true, BluetoothAdapter.STATE_ON);
                    }
                }
                break;

            case "ACTION_UPDATE_BLUETOOTH_ICON":
                // The state comes from querying the adapter, not from the intent, so this action
                // needs no extras.
                int bluetoothState = BluetoothUtils.isBluetoothEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
                if (m_recordsActivity != null) {
                    m_recordsActivity.updateBluetoothIcon(true, bluetoothState);
                }
                break;

            case NfcAdapter.ACTION_ADAPTER_STATE_CHANGED:
                if (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1) == NfcAdapter.STATE_OFF) {
                    m_mobiService.onNfcDisabled();
                }
                break;

            case Intent.ACTION_BATTERY_CHANGED:
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterySupervision", false)) {
                    // Float division keeps fractions: level 7 with scale 20 gives 0.35 * 100 = 35
                    // percent. Missing level and scale (-1 / -1) give 100.
                    int level = (int) (((float)intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                            (float)intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100.0f);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // A full battery counts as charging, so a phone left on the charger never
                    // raises the low-battery alarm.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;
                    checkAndLaunchBatteryLowAlarm(context, level, isCharging);
                }
                break;

            case ConnectivityManager.CONNECTIVITY_ACTION:
                // Only two outcomes act: a connected network, or the no-connectivity flag. A lost
                // network while another stays up matches neither and does nothing.
                if (intent.getExtras() != null) {
                    SIPService sipService = SIPService.getInstance();
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        L.i("Network " + ni.getTypeName() + " " + ni.getSubtypeName() + " connected");

                        if (m_mobiService != null) {
                            if (m_mobiService.getAutoReconnect()) {
                                // Reconnects to the server only when auto-reconnect is on; the SIP
                                // service is told about the network either way.
                                m_mobiService.connect();
                            }
                        }
                        if (sipService != null) {
                            sipService.setNetworkConnected(true);
                        }
                    }
                    else if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                        Boolean.FALSE))
                    {
                        L.w("There's no network connectivity");
                        if (m_mobiService != null)
                        {
                            if (m_mobiService.isConnectedToAnyServer())
                            {
                                // Disconnects only when a server link exists, so repeated
                                // no-connectivity broadcasts do not disconnect twice.
                                m_mobiService.disconnectFromServerNow(true, true, true);
                            }
                        }
                        if (sipService != null) {
                            sipService.setNetworkConnected(false);
                        }
                    }
                }
                break;

            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) {
                    // Any WiFi enable, including one made outside the app, sets this flag to true;
                    // ACTION_CHANGE_WIFI_STATE below is the only place that writes false.
                    NApplication.getApplicationSharedPreferences().edit().putBoolean("MOBICALL_DISABLED_WIFI_KEY", true).apply();
                }
                break;

            case Intent.ACTION_BOOT_COMPLETED:
                // Check if the application is set to start automatically on system startup. Default is "true".
                SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
                L.e("BOOT COMPLETED. Autostart: " + sharedPreferences.getBoolean("cbSystemAutostart", true));
                // The same default of true is used for the log and for the check, so a fresh
                // install starts on boot.
                if (sharedPreferences.getBoolean("cbSystemAutostart", true)) {
                    L.i("System boot completed. Start Mobicall now!");
                    NApplication.startServices(context);
                }
                break;

            case Intent.ACTION_SCREEN_OFF:
                // Now we bring the LockScreenActivity to the front of the screen.
                m_mobiService.showLockScreenActivity();
                break;

            case Intent.ACTION_SCREEN_ON:
                L.v("Now screen is ON!");
                break;

            case Intent.ACTION_HEADSET_PLUG:
                // The headset state extra is passed as is, -1 when absent.
                m_mobiService.headsetStatusChanged(intent.getIntExtra("state", -1));
                break;

            case "android.media.VOLUME_CHANGED_ACTION":
                // Both ManDown and SIPService are looked up as singletons and skipped when not
                // created yet.
                ManDown manDown = ManDown.getInstance();
                if (manDown != null) {
                    manDown.checkVolumeLevels();
                }
                SIPService sipService = SIPService.getInstance();
                if (sipService != null) {
                    sipService.volumeChanged();
                }
                break;

            case "at.newvoice.mobicall.INTENT_ACTION_BEACON_POSITION_CHANGED":
                m_mobiService.sendLocationUpdate();
                break;

            case "NV_CAMERA_ACTION_OPEN":
                // Needs a registered RecordsActivity. The timeout arrives as a string;
                // Long.parseLong throws NumberFormatException if it is missing or not numeric.
                m_recordsActivity.getCamHandler().requestOpenCam(intent.getStringExtra("alarmRef"),
                        Long.parseLong(intent.getStringExtra("timeout")));
                break;

            case "at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE":
                int launchType = intent.getIntExtra("at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE_EXTRA", 0);
                // 0 is getIntExtra's default, so it stands for a missing launch type; returning
                // here has the same effect as break because nothing follows the switch.
                if (launchType == 0) {
                    L.e("Missing emergencyButtonLaunchType in extras. Not sending Alarm");
                    return;
                }
                TaeAlarmBroadcast.send(launchType, NApplication.CONTEXT);
                break;

            case "NV_LOCK_SCREEN_LAUNCH":
                String lockType = intent.getStringExtra("NV_LOCK_SCREEN_LAUNCH_EXTRA");
                if (lockType != null) {
                    // Only "red" (code 130) and "green" (code 131) send an alarm; any other value
                    // is ignored.
                    if (lockType.equals("red")) {
                        TaeAlarmBroadcast.send(130, NApplication.CONTEXT);
                    } else if (lockType.equals("green")) {
                        TaeAlarmBroadcast.send(131, NApplication.CONTEXT);
                    }
                }
                break;

            case "at.newvoice.mobicall.MESSAGE_SENT":
            // Both actions reload the detail fragment's content.
            case "at.newvoice.mobicall.NEW_MESSAGE":
                if (m_detailsFragment != null) {
                    m_detailsFragment.init();
                }
                break;

            case "at.newvoice.mobicall.ALERT_REQUEST":
                m_mobiService.requestAlarms();
                break;

            case "at.newvoice.mobicall.NV_RINGTONE_RECEIVED":
                String id = intent.getStringExtra("at.newvoice.mobicall.NV_RINGTONE_RECEIVED_EXTRA_ID");
                m_mobiService.ringToneReceived(id);
                break;

            case "at.newvoice.mobicall.INTENT_ACTION_RECORD_UPDATED":
                String recordID = intent.getExtras().getString("at.newvoice.mobicall.INTENT_ACTION_RECORD_UPDATED_EXTRA_RECORD_ID");
                m_mobiService.recordUpdated(recordID);
                break;

            case "at.newvoice.mobicall.CONNECTION_UPDATE":
                if (m_recordsActivity != null) {
                    m_recordsActivity.updateConnection(intent.getBooleanExtra("CONNECTED", false));
                }
                break;
            case "NV_MSG_NOT_VALID_ANYMORE":
            // Listed only so they do not reach the default case and log an error.
            case "INTENT_ACTION_START_VIBRATION_AND_RING_IF_ACTIVE_ALARMS_EXIST":
                // We silently accept these intents
                break;
            case "at.newvoice.mobicall.OUTGOING_MESSAGE":
                if (m_mobiService != null) {
                    m_mobiService.startOutgoingProcess();
                }
                break;

            case "openTaskPollingStart":
                if (m_mobiService != null) {
                    m_mobiService.startPollingOpenTasks();
                }
                break;

            case "openTaskPollingStop":
                if (m_mobiService != null) {
                    m_mobiService.stopPollingOpenTasks();
                }
                break;

            case "at.newvoice.mobicall.INTENT_ACTION_SYNC_RECORDS_WATCH":
                // this updates the records of the watch
                m_mobiService.sendRecordsToWatch();
                break;

            case "NV_APPLICATION_LOGS":
                m_mobiService.sendApplicationLogs();
                break;

            case "at.newvoice.mobicall.wear.accept":
                int iAcceptID = intent.getExtras().getInt("at.newvoice.mobicall.wear.messagerecordID");
                L.d("MCALL", "MobiWear: accepted " + iAcceptID);

                if (m_mobiService != null) {
                    m_mobiService.acceptAlarm(iAcceptID);
                }
                break;
            case "at.newvoice.mobicall.wear.reject":
                int iRejectID = intent.getExtras().getInt("at.newvoice.mobicall.wear.messagerecordID");
                L.d("MCALL", "MobiWear: rejected " + iRejectID);

                if (m_mobiService != null) {
                    m_mobiService.rejectAlarm(iRejectID);
                }
                break;

            case "BLE_BUTTON_STATUS_UPDATE":
            // All three actions re-apply the service's current connection state, which refreshes
            // whatever depends on it.
            case "STATUS_UPDATED":
            case "PRESENCE_UPDATED":
                if (m_mobiService != null) {
                    if (m_mobiService.isConnectedToAnyServer()) {
                        m_mobiService.setConnected();
                    } else m_mobiService.setDisconnected();
                }
                break;
            case "MANDOWN_NO_RESPONSE":
                // The emergency message holds the string resource ID of the active man-down
                // condition. Each of the three known IDs maps to its own code (101, 102, 103); 0
                // or any other ID sends nothing.
                if (ManDown.m_iEmergencyMessage != 0) {
                    if (ManDown.m_iEmergencyMessage == R.string.manDownTest_lossOfVerticality_header) {
                        TaeAlarmBroadcast.send(101, ctx);
                    } else if (ManDown.m_iEmergencyMessage == R.string.man_down_act_longlie_act_title) {
                        TaeAlarmBroadcast.send(102, ctx);
                    } else if (ManDown.m_iEmergencyMessage == R.string.manDownTest_noMovement_header) {
                        TaeAlarmBroadcast.send(103, ctx);
                    }
                }
                break;
            case "MANDOWN_POPUP_SEND_RECOVER":
                // Same mapping as no-response, but with codes 201, 202 and 203.
                if (ManDown.m_iEmergencyMessage != 0) {
                    if (ManDown.m_iEmergencyMessage == R.string.manDownTest_lossOfVerticality_header) {
                        TaeAlarmBroadcast.send(201, ctx);
                    } else if (ManDown.m_iEmergencyMessage == R.string.man_down_act_longlie_act_title) {
                        TaeAlarmBroadcast.send(202, ctx);
                    } else if (ManDown.m_iEmergencyMessage == R.string.manDownTest_noMovement_header) {
                        TaeAlarmBroadcast.send(203, ctx);
                    }
                }
                break;
            case "ACTION_REGENERATE_FCM_TOKEN":
                FcmMessagingService.refreshAndSendToken();
                break;

            case "at.newvoice.mobicall.INTENT_ACTION_LOG_OTHER_PROCESS":
                // Logs an entry passed in from another process through this receiver's logger.
                if (intent.hasExtra("at.newvoice.mobicall.INTENT_ACTION_LOG_OTHER_PROCESS_EXTRA")) {
                    String logEntry = intent.getStringExtra("at.newvoice.mobicall.INTENT_ACTION_LOG_OTHER_PROCESS_EXTRA");
                    if (logEntry != null) {
                        L.v(logEntry);
                    }
                }
                break;

            case "ACTION_CHANGE_WIFI_STATE":
                if (m_mobiService != null)
                {
                    NApplication app = (NApplication) m_mobiService.getApplication();
                    if (app != null)
                    {
                        // When WiFi is on it is switched off only if mobile data is available, so
                        // the device is never left with neither. When WiFi is off it is switched
                        // on. The preference records which way the app switched it.
                        if (Utils.isWiFiEnabled())
                        {
                            if (Utils.isMobileDataEnabled(app))
                            {
                                L.i("MCALL", "Switch off WiFi and use Mobile Data!");
                                Utils.setWiFiEnabled(app, false);
                                NApplication.getApplicationSharedPreferences().edit().putBoolean("MOBICALL_DISABLED_WIFI_KEY", false).apply();
                            }
                        }
                        else
                        {
                            L.i("MCALL", "Switch on WiFi!");
                            Utils.setWiFiEnabled(app, true);
                            NApplication.getApplicationSharedPreferences().edit().putBoolean("MOBICALL_DISABLED_WIFI_KEY", true).apply();
                        }
                    }
                }
                break;

            case "com.sonim.intent.action.SOS_KEY_UP":
                // LONG mode: releasing after the delay (flag already true from the timer) launches
                // the alarm; an earlier release cancels the pending timer and sends nothing.
                if (preferences.getString("settings_SOS_behavior", "LONG").equals("LONG")) {
                    if (m_SOSKeyDown) {
                        m_SOSKeyDown = false;
                        launchSOSAlarm("com.sonim.intent.action.SOS_KEY_UP");
                        L.d("MCALL", "SOS key released after " + preferences.getString("settings_SOS_behavior_delay", "1000") + " milliseconds launch alarm");
                    } else {
                        mSOSKeyHandler.removeCallbacks(sosKeyRunnableSet);
                        L.d("MCALL", "SOS key released not enough time pressed callback remove");
                    }
                } else {
                    // Other mode: the first release sets the flag and starts a window of the
                    // configured delay; a second release inside that window cancels the timer and
                    // launches the alarm. After the window the runnable resets the flag.
                    if (!m_SOSKeyDown) {
                        m_SOSKeyDown = true;
                        // The delay is stored as a string; a non-numeric value makes
                        // Integer.parseInt throw NumberFormatException.
                        int delay = Integer.parseInt(Utils.getPrefString(preferences, "settings_SOS_behavior_delay", "1000"));
                        mSOSKeyHandler.postDelayed(sosKeyRunnableSet, delay);
                    } else {
                        mSOSKeyHandler.removeCallbacks(sosKeyRunnableSet);
                        m_SOSKeyDown = false;
                        launchSOSAlarm("com.sonim.intent.action.SOS_KEY_UP");
                    }
                }
                break;
            case "android.intent.action.SOS_BUTTON":
                launchSOSAlarm("android.intent.action.SOS_BUTTON");
                break;
            case "com.sonim.intent.action.SOS_KEY_DOWN":
                // Key down matters only in LONG mode, where it starts the hold timer; example with
                // delay 1000: holding 1.2 s flips the flag before the release arrives.
                if (preferences.getString("settings_SOS_behavior", "LONG").equals("LONG")) {
                    int delay = Integer.parseInt(Utils.getPrefString(preferences, "settings_SOS_behavior_delay", "1000"));
                    mSOSKeyHandler.postDelayed(sosKeyRunnableSet, delay);
                }
                break;
            case "com.sonim.intent.action.GREEN_KEY_DOWN":
                // Will open the main menu
                if (context instanceof Activity) {
                    ((Activity) context).openOptionsMenu();
                }
                break;
            default:
                // Every action not listed above ends up only in the error log.
                L.e("NReceiver unhandled action:" + action);
        }
    }

    /**
     * Emergency-button types are held back while a man-down test runs, and go through a countdown
     * popup when a positive countdown is configured. The popup receives the type, location and
     * ringtone so it can launch later. Other types, or a countdown of -1 or 0, launch at once.
     */
    private void launchTAE(int tae, int location) {
        // For emergency button presses, show the count down popup and delay the execution of the alarm
        // if a countdown is configured.
        if (TaeAlarmBroadcast.isTaeTypeAnEmergencyButtonPress(tae)) {
            if (ManDownTestActivity.isManDownTesting)
            {
                L.h("NOT launching direct TAE: LWP testing in progress ");
                // Returns without launching at all, so a button press during testing raises no
                // alarm.
                return;
            }

            SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
            int countdownSeconds = prefs.getInt("redButtonCountdownS", -1);
            String taeRingtone = prefs.getString("redButtonCountdownRingtone", null);

            if (countdownSeconds > 0) {
                TaeCountdownPopUp.show(NApplication.CONTEXT, countdownSeconds, tae, location, taeRingtone);
                return;
            }
        }
        L.d("Received launch TAE (" + tae + ") locType " + location);
        // Launch immediately
        NApplication.CONTEXT.getAlarmsLauncher().launch(tae, location);
    }

    /**
     * Raises code 400 when the battery is at or below the configured level and not charging, at
     * most once per repeat interval. Example: threshold 15, repeat 300, level 12, last alarm at T:
     * the next alarm needs a time past T + 300000 ms.
     */
    private void checkAndLaunchBatteryLowAlarm(Context context, int batteryLevel, boolean isCharging) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences != null) {
            String stringBatteryLevel, stringBatteryRepeate;
            int intBatteryLevel = 0, intBatteryRepeat = 0;

            // A parse failure is logged and leaves the value at 0. A level of 0 turns the alarm
            // off; a repeat of 0 lets every low reading fire.
            try {
                stringBatteryLevel = preferences.getString("launchAlarmAtBatteryLevel", "15");
                if (stringBatteryLevel != null) {
                    intBatteryLevel = Integer.parseInt(stringBatteryLevel);
                }

                stringBatteryRepeate = preferences.getString("relaunchAlarmForBatteryAfterSec", "300");
                if (stringBatteryRepeate != null) {
                    intBatteryRepeat = Integer.parseInt(stringBatteryRepeate);
                }
            }
            catch (Exception e) {
                L.e(e);
            }

            // The threshold check is inclusive, so a level equal to the limit (15 by default)
            // already alarms.
            if (intBatteryLevel > 0 && !isCharging) {
                if (batteryLevel <= intBatteryLevel) {
                    if (System.currentTimeMillis() > (mLastBatteryAlarmLaunchedTimeStamp + (intBatteryRepeat * 1000L))) {
                        L.v("Charging: " + isCharging + "  Percentage: " + batteryLevel + "  LAUNCH BATTERY LOW TAE NOW");
                        TaeAlarmBroadcast.send(400, context.getApplicationContext());

                        // Set after sending so the repeat interval counts from this alarm; a new
                        // receiver instance starts again from 0.
                        mLastBatteryAlarmLaunchedTimeStamp = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Both SOS paths send code 100; the action string is used only in the log.
     */
    private void launchSOSAlarm(String intentAction) {
        L.d("MCALL", "Launch emergency TAE Code 100 for intentAction " + intentAction);
        TaeAlarmBroadcast.send(100, NApplication.CONTEXT);
    }
}
