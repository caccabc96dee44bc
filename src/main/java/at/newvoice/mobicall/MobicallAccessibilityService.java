/*
 * Listens for hardware emergency-button key events on a few phone models and turns a short, double
 * or long press into a TAE code (162, 163 or 164). The code is broadcast within the app's own
 * package, and the screen is woken. onKeyEvent reloads the per-button press preferences and then
 * drives two timers on key down: a 1.5 s CountDownTimer that tells single presses from double
 * presses, and a delayed long-press runnable posted to a main-looper handler. Key up cancels the
 * pending long press. When the main app is not launched, its launch activity is started first and
 * the code is broadcast 4 s later. Static helpers decide whether to ask the user to enable the
 * service, and a weak reference keeps them from stacking permission dialogs.
 */
package at.newvoice.mobicall;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import at.newvoice.mobicall.data.SharedPrefAPIClient;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.ui.welcome.WelcomeController;
import at.newvoice.mobicall.utils.AggroBackgroundHandler;

import ch.newvoice.mobicall.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Accessibility service that listens for the hardware emergency buttons of supported phones
 * and broadcasts the matching TAE code to the Mobicall app.
 */
public class MobicallAccessibilityService extends AccessibilityService {

    public static final boolean DEACTIVATE_ACCESSIBILITY_SERVICE = false;
    /**
     * Created in onServiceConnected, or lazily by getButtonPressTypeEnabled if a key event needs
     * it first.
     */
    private SharedPrefAPIClient mSharedPrefAPIClient;
    /**
     * Weak, so this static field does not keep an old dialog alive; it starts empty, so the first
     * get() returns null.
     */
    private static WeakReference<ADialog> permissionRequestDialog = new WeakReference<>(null);

    /**
     * Full Name of the service
     * Used for adding to enabled Accessibility Services: Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
     *
     * @return string full name of the service class
     */
    public static String getServiceFullName() {
        // Builds the "package/class" form, for example
        // "at.newvoice.mobicall/at.newvoice.mobicall.MobicallAccessibilityService", for matching
        // against enabled services.
        return "at.newvoice.mobicall/" + MobicallAccessibilityService.class.getCanonicalName();
    }

    /**
     * Check for phone modell if known to have accessibility redbutton and has accessibility active
     * Then ask for permission again, if not already asking the dialog
     *
     * @param context the context
     */
    public static void requestRedButtonAccessibilityPermissionIfNecessary(Context context) {
        // The guards run in order: user preference off, unsupported model, or service already
        // enabled each end the call. Only when all three pass is the dialog shown.
        if (!isAccessibilityServiceEnabledInSettings(context))
            return;

        if (!isPhoneWithAccessibilityReadableEmergencyButton())
            return;

        if (Utils.isAccessibilityEnabled(context, getServiceFullName()))
            return;

        log("I [MAS] Request permission to use Accessibility Service for " +
                Build.MANUFACTURER + " " + Build.DEVICE + " Button!");
        showAccessibilityRequestDialog(context);
    }

    /**
     * Check Setting if Red button accessibility is enabled
     *
     * @param context the context
     * @return boolean if accessibilit service preference setting is enalbed
     */
    public static boolean isAccessibilityServiceEnabledInSettings(Context context) {
        // Defaults to true, so a missing preference counts as enabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableAccessibilityService", true);
    }

    /**
     * Phones that need this sort of logic for using the emergency red buttons
     *
     * @return true if the phone has a known accessibility-readable red button
     */
    public static boolean isPhoneWithAccessibilityReadableEmergencyButton() {
        // The Samsung match needs both the manufacturer and a listed device, ignoring case; any
        // device name beginning with "xcover5" qualifies.
        boolean supportSamsungXCover =
                Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                        (Build.DEVICE.equalsIgnoreCase("xcover4lte") ||
                                Build.DEVICE.equalsIgnoreCase("xcover3velte") ||
                                Build.DEVICE.equalsIgnoreCase("xcover4s") ||
                                Build.DEVICE.toLowerCase().startsWith("xcover5"));

        // These two checks look at the device name only, whatever the manufacturer; EC50 is
        // trimmed, so surrounding whitespace still matches.
        boolean supportSpanishbroadcast = Build.DEVICE.equalsIgnoreCase("Ex-Handy10");
        boolean supportEC50 = Build.DEVICE.trim().equalsIgnoreCase("EC50");

        return supportSamsungXCover || supportSpanishbroadcast || supportEC50;
    }

    /**
     * Red Button accessibility service is running
     *
     * @return if Red Button accessibility service is running
     */
    public static boolean isRunning() {
        // Uses the application-wide context, so callers need no Context of their own.
        return Utils.isAccessibilityEnabled(NApplication.CONTEXT, MobicallAccessibilityService.getServiceFullName());
    }

    /**
     * Asks user to enable MobicallService for detecting button press
     *
     * @param dlgcontext context the dialog is shown with
     */
    public static void showAccessibilityRequestDialog(Context dlgcontext) {
        ADialog existingDialog = permissionRequestDialog.get();
        // A dialog that was dismissed or already collected does not block a new request.
        if (existingDialog != null && existingDialog.isShowing()) {
            log("[MAS] Not requesting accessibility: Already requesting.");
            return;
        }

        // Request Mobicall Accessibility Service
        final ADialog adialog = new ADialog(dlgcontext);
        adialog.setTitle(dlgcontext.getString(R.string.accessibility_permision));
        adialog.setMessage(dlgcontext.getString(R.string.accessibility_permision_sum, Build.MANUFACTURER + " " + Build.DEVICE));
        adialog.setType(ADialog.Type.question);
        adialog.setButton(dlgcontext.getString(R.string.dialog_btn_ok), v -> {
            // Dismissing first keeps the dialog from staying behind the settings screen.
            adialog.dismiss();
            openAccessibilityServicePhoneSettings(dlgcontext);
        });
        adialog.setButton2(dlgcontext.getString(R.string.dialog_btn_cancle), v -> adialog.dismiss());
        adialog.show();

        // Stored only after show(), so a repeat call while this dialog is visible returns early.
        permissionRequestDialog = new WeakReference<>(adialog);
    }

    public static void openAccessibilityServicePhoneSettings(Context dlgcontext) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // NEW_TASK is needed when the context is not an Activity, such as this service. NO_HISTORY
        // keeps the settings screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        dlgcontext.startActivity(intent);
        Toast.makeText(dlgcontext, R.string.settings_enable_accessibility, Toast.LENGTH_LONG).show();
    }

    /**
     * Fallback when the redButtonLongPressMS preference is not set.
     */
    private final static int DEFAULT_LONG_PRESS_TIME_MS = 1200;
    /**
     * Gap between starting the launch activity and broadcasting the alarm when the app was not yet
     * launched.
     */
    private final static long COLD_START_ALARM_DELAY_MS = 4000L;// Delay sending the alarm after starting Mobicall

    private AggroBackgroundHandler mainThreadHandler;
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs the long-press and cold-start runnables on the main thread.
        mainThreadHandler = new AggroBackgroundHandler(Looper.getMainLooper(), (PowerManager) getSystemService(Context.POWER_SERVICE));
    }

    /**
     * Refreshed by getButtonSettings at the start of every key event, so they reflect the
     * preferences of the key just pressed.
     */
    private boolean triggerOnShortPress = false;
    private boolean triggerOnDoublePress = false;
    private boolean triggerOnLongPress = false;

    /**
     * Press state shared between onKeyEvent and the mDoublePressTimer callbacks.
     */
    private boolean isDoublePressTimerRunning = false;
    private boolean isDoublePressed = false;
    private boolean isKeyReleased = false;

    /**
     * Runs when a single button press was detected
     */
    private final Runnable mButtonSinglePressRunnable = () -> {
        log("[MAS] " + Build.DEVICE + " Button was SINGLE pressed within 1.5 seconds, send Broadcast now for TAE=162");
        // Broadcasts at once when the app is launched; otherwise it cold-starts the app and
        // broadcasts after the delay.
        if (Utils.isMobicallLaunched(getApplicationContext()))
            broadcastButtonEvent(162);
        else
            startMobicallAndLaunchAlarm(162);
    };

    private final Runnable mButtonDoublePressRunnable = () -> {
        log("[MAS] " + Build.DEVICE + " Button was DOUBLE pressed within 1.5 seconds, send Broadcast now for TAE=163");
        if (Utils.isMobicallLaunched(getApplicationContext()))
            broadcastButtonEvent(163);
        else
            startMobicallAndLaunchAlarm(163);
    };

    private final Runnable mButtonLongPressRunnable = () -> {
        // The real delay comes from redButtonLongPressMS, which defaults to 1200 ms.
        log("[MAS] " + Build.DEVICE + " Button was LONG pressed for 1200ms, send Broadcast now for TAE=164");
        if (Utils.isMobicallLaunched(getApplicationContext()))
            broadcastButtonEvent(164);
        else{
            log("W [MAS] Main process was not running, starting now.");
            startMobicallAndLaunchAlarm(164);
        }
    };

    @Override
    protected void onServiceConnected() {
        log("[MAS] MobicallAccessibilityService connected!");

        super.onServiceConnected();
        AccessibilityServiceInfo info = getServiceInfo();
        // Without service info the key-filter flag is not added, and the prefs client is left for
        // getButtonPressTypeEnabled to create.
        if (info == null)
            return;

        // Add FLAG_REQUEST_FILTER_KEY_EVENTS to retrieve key events
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        // The updated flags take effect only once written back; FLAG_REQUEST_FILTER_KEY_EVENTS is
        // what makes the system deliver onKeyEvent.
        setServiceInfo(info);

        mSharedPrefAPIClient = new SharedPrefAPIClient(getApplicationContext());
    }

    /**
     * The extra key is the action name plus "_EXTRA", and setPackage limits delivery to receivers
     * in this app's package.
     */
    private void broadcastButtonEvent(int tae_extra) {
        String intentActionName = "at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE";
        Intent intent = new Intent(intentActionName);
        intent.setPackage(NApplication.CONTEXT.getPackageName());
        intent.putExtra(intentActionName + "_EXTRA", tae_extra);

        NApplication.CONTEXT.sendBroadcast(intent);

        log("[MAS] Broadcast sent (" + tae_extra + ")!");
        // The screen is woken after each alarm broadcast, on top of the wake already done at key
        // down.
        wakeUpPhone();
    }


    /**
     * Wake up the phone with a short wake lock
     */
    private void wakeUpPhone() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on rather than only keep
        // it on.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                MobicallAccessibilityService.class.getCanonicalName());

        // The timeout lets the lock lapse without a release call; each call creates a fresh lock.
        wakeLock.acquire(2000); // Release automatically after 2 seconds
    }

    /**
     * Start the Mobicall launch activity first and send the alarm code after a delay
     *
     * @param ALARM_TAE_BROADCAST_CODE  alarm code to start
     */
    private void startMobicallAndLaunchAlarm(int ALARM_TAE_BROADCAST_CODE) {
        // Null when the package has no launchable activity, and then no alarm is sent at all.
        Intent activityIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        log("I [MAS] Starting Mobicall first. This will introduce delay.");
        if (activityIntent == null) {
            log("W [MAS] NO launchIntent found for package! Not starting!");
            return;
        }

        startActivity(activityIntent);

        // The lambda captures the TAE code, so the 164 chosen at press time is broadcast 4000 ms
        // later.
        mainThreadHandler.postDelayed(() -> {
            log("W [MAS] " + Build.DEVICE + " Button. Send TAE Code: " + ALARM_TAE_BROADCAST_CODE + " after delay.");
            broadcastButtonEvent(ALARM_TAE_BROADCAST_CODE);
        }, COLD_START_ALARM_DELAY_MS);
    }

    /**
     * Handle the key event
     *
     * @param event key event
     * @return true to capture the event <br>
     * false to perform default action <br>
     * super just calls fasle
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int button = event.getKeyCode();
        // Loaded before the switch; for key codes not listed there the flags keep their previous
        // values.
        getButtonSettings(button);

        // Only these four key codes are handled; any other key goes to super, which does not
        // consume it.
        switch (button) {
            case 1015: // Samsung XCover
            case 902:  // Spectralink
            case 285:  // Ecom action
            case 104:  // Zebra button
                // Consuming the press while welcome is incomplete stops both the alarm and the
                // system's default action for the key.
                if (!welcomingWasCompleted()) {
                    log("[MAS] D Ignoring button press: Welcoming not completed.");
                    return true;
                }

                if (action == KeyEvent.ACTION_DOWN) {
                    wakeUpPhone();
                    log("W [MAS] " + Build.DEVICE + " button is just pressed!");
                    // Reset so the timer cannot count a release from an earlier press.
                    isKeyReleased = false;

                    // The first down starts the 1.5 s window and a second down inside it marks a
                    // double press. Example: down at 0, up at 100, down at 600 and up at 700 give
                    // a double at the tick after 700 ms (about 800 ms).
                    if(triggerOnDoublePress || triggerOnShortPress){
                        if (!isDoublePressTimerRunning) {
                            mDoublePressTimer.start();
                            isDoublePressTimerRunning = true;
                        } else {
                            isDoublePressed = true;
                        }
                    }

                    if(triggerOnLongPress)
                        scheduleLongPressTrigger();
                    return true;
                }

                if (action == KeyEvent.ACTION_UP) {
                    log("[MAS] " + Build.DEVICE + " button is just released!");
                    isKeyReleased = true;

                    // A release before the delay elapses cancels the long press, so a shorter hold
                    // never yields 164.
                    cancelLongPressTrigger();

                    return true;
                }
                // Other actions fall through to super and are not consumed.
                break;
        }
        return super.onKeyEvent(event);
    }


    private boolean welcomingWasCompleted() {
        return WelcomeController.isWelcomeFlowComplete(this);
    }

    private void scheduleLongPressTrigger() {
        mainThreadHandler.removeCallbacks(mButtonLongPressRunnable);
        final int mRedButtonLongPressMS = PreferenceManager.getDefaultSharedPreferences(this).getInt("redButtonLongPressMS", DEFAULT_LONG_PRESS_TIME_MS);
        mainThreadHandler.postDelayed(mButtonLongPressRunnable, mRedButtonLongPressMS);
    }

    private void cancelLongPressTrigger() {
        mainThreadHandler.removeCallbacks(mButtonLongPressRunnable);
    }

    /**
     * The 1500 ms window is checked every 200 ms so a double press can fire before the window
     * ends.
     */
    private final CountDownTimer mDoublePressTimer = new CountDownTimer(1500, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
            // A double needs the option enabled and the key already released. Cancelling the timer
            // afterwards stops onFinish, so no single fires as well.
            if (isDoublePressed && triggerOnDoublePress && isKeyReleased) {
                mButtonDoublePressRunnable.run();

                isDoublePressed = false;
                isDoublePressTimerRunning = false;

                if(mDoublePressTimer!=null){
                    mDoublePressTimer.cancel();
                }
            }
        }

        @Override
        public void onFinish() {
            // A single fires only if the key is up and no second press came. A key still held at
            // 1500 ms yields no single, and a double press with doubles disabled yields nothing.
            if (triggerOnShortPress && isKeyReleased && !isDoublePressed) {
                mButtonSinglePressRunnable.run();
            }

            // Cleared so the next key down opens a fresh window.
            isDoublePressed = false;
            isDoublePressTimerRunning = false;
        }

    };

    /**
     * Each key code has its own three preference keys; long press defaults to on, and single and
     * double default to off.
     */
    private void getButtonSettings(int button) {
        switch (button) {
            case 1015: // Samsung XCover
                triggerOnShortPress = getButtonPressTypeEnabled("useXCoverSinglePress",false);
                triggerOnDoublePress = getButtonPressTypeEnabled("useXCoverDoublePress",false);
                triggerOnLongPress = getButtonPressTypeEnabled("useXCoverLongPress",true);
                return;

            case 902:  // Spectralink
                triggerOnShortPress = getButtonPressTypeEnabled("useSpectralinkSinglePress",false);
                triggerOnDoublePress = getButtonPressTypeEnabled("useSpectralinkDoublePress",false);
                triggerOnLongPress = getButtonPressTypeEnabled("useSpectralinkLongPress",true);
                return;

            case 285:  // Ecom action
                triggerOnShortPress = getButtonPressTypeEnabled("useEcomSinglePress",false);
                triggerOnDoublePress = getButtonPressTypeEnabled("useEcomDoublePress",false);
                triggerOnLongPress = getButtonPressTypeEnabled("useEcomLongPress",true);
                return;

            case 104:  // Zebra button
                triggerOnShortPress = getButtonPressTypeEnabled("useZebraSinglePress",false);
                triggerOnDoublePress = getButtonPressTypeEnabled("useZebraDoublePress",false);
                triggerOnLongPress = getButtonPressTypeEnabled("useZebraLongPress",true);
        }
    }

    /**
     * Left empty; the service acts only on key events.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        log("E [MAS] MobicallAccessibilityService destroyed!");
        super.onDestroy();
    }

    /**
     * Log lines are sent as a broadcast to this app's own package rather than written here, using
     * the action name plus "_EXTRA" as the extra key.
     */
    private static void log(String log) {
        String intentActionName = "at.newvoice.mobicall.INTENT_ACTION_LOG_OTHER_PROCESS";

        Intent intent = new Intent(intentActionName);
        intent.setPackage(NApplication.CONTEXT.getPackageName());

        intent.putExtra(intentActionName + "_EXTRA", log);

        NApplication.CONTEXT.sendBroadcast(intent);
    }

    /**
     * Returns true if TAE-extra should be broadcasted for the given eventType
     *
     * @param key of sharedpref
     * @param def of sharedpref
     * @return boolean if if the pressType is enabled
     */
    private boolean getButtonPressTypeEnabled(String key, boolean def) {
        // Covers key events that arrive before onServiceConnected, or after it returned early on
        // null service info.
        if(mSharedPrefAPIClient ==null)
            mSharedPrefAPIClient =new SharedPrefAPIClient(getApplicationContext());
        
        return mSharedPrefAPIClient.getBoolean(key,def);
    }
}
