/*
 * Listens for Spectralink hardware button broadcasts, turns their press and release events into
 * long-press or double-press gestures, and broadcasts an alarm-launch intent carrying a code for
 * each button and gesture. register installs one receiver instance for all five button actions,
 * and only on Spectralink devices. onReceive maps the action to a button, starts the services if
 * needed, creates the two recognizers on first use, and then forwards the press or release to
 * whichever recognizers the preferences enable. The recognizer callbacks read pressedButton when
 * they fire, so the code sent belongs to the button of the latest broadcast at that moment.
 */
package at.newvoice.mobicall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;

import at.newvoice.mobicall.utils.PressRecognizers;

import ch.newvoice.mobicall.log.L;

/**
 * We register for Versity Panic buttons on Spectralink phones by this receiver
 */
public class VersityPanicButtonReceiver extends BroadcastReceiver {
    private PressRecognizers.LongPressRecognizer longPressRecognizer;
    private PressRecognizers.DoublePressRecognizer doublePressRecognizer;

    /**
     * Button of the most recent matching broadcast, read by the recognizer callbacks when they
     * fire; it starts as ALARM.
     */
    private VersityButton pressedButton = VersityButton.ALARM;

    /**
     * Expected values of the EXTRA_TEXT extra; any other value, including a missing extra,
     * forwards nothing to the recognizers.
     */
    private static final String BUTTON_ACTION_PRESSED = "keypress";
    private static final String BUTTON_ACTION_RELEASED = "keyrelease";

    /**
     * Each constant holds the broadcast action it is registered for; onReceive maps an incoming
     * action back to its constant by scanning values() in order.
     */
    enum VersityButton {
        ALARM("com.apollo.intent.action.PANIC_BUTTON"),
        CUSTOM1("com.spectralink.intent.action.CUSTOM1_BUTTON"),
        CUSTOM2("com.spectralink.intent.action.CUSTOM2_BUTTON"),
        CUSTOM3("com.spectralink.intent.action.CUSTOM3_BUTTON"),
        CUSTOM4("com.spectralink.intent.action.CUSTOM4_BUTTON"),
        ;

        private final String intentAction;

        VersityButton(String action) {
            this.intentAction = action;
        }
    }

    enum PressType {
        LONG,
        DOUBLE,
    }

    /**
     * One receiver instance is registered for every action, so both recognizers and pressedButton
     * are shared across all buttons. Registering on the application context ties the receiver to
     * the app's lifetime rather than to the caller's.
     */
    public static void register(Context context) {
        if (!Build.MANUFACTURER.equalsIgnoreCase("Spectralink")) {
            L.d("Not registering VersityButtonReceiver: Not on a spectralink phone");
            return;
        }

        VersityPanicButtonReceiver receiver = new VersityPanicButtonReceiver();

        for (VersityButton button : VersityButton.values()) {
            context.getApplicationContext()
                    .registerReceiver(receiver, new IntentFilter(button.intentAction));
        }

        L.i("VersityButtonReceiver registered.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        L.i("Versity broadcast received: " + intent);

        String action = intent.getAction();

        VersityButton triggeredButton = null;
        for (VersityButton button : VersityButton.values()) {
            if (button.intentAction.equals(action)) {
                triggeredButton = button;
                break;
            }
        }

        if (triggeredButton == null) {
            L.w("Unexpected broadcast action received: " + action + ". Ignored.");
            return;
        }

        // Stored before any press is forwarded so that a callback firing later reports this
        // button.
        this.pressedButton = triggeredButton;

        // Runs on every recognised button broadcast, before the gesture is known, so a release
        // also triggers the service start.
        startMobiServiceIfRequired(context);

        // Created on the first broadcast because the long-press recognizer needs a context; the
        // lambdas capture this and read pressedButton at fire time, not at creation time.
        if (longPressRecognizer == null) {
            longPressRecognizer = new PressRecognizers.LongPressRecognizer(
                    context,
                    () -> {
                        L.h("Triggering long press alarm from " + this.pressedButton);
                        launchAlarm(this.pressedButton, PressType.LONG);
                    }
            );
        }
        if (doublePressRecognizer == null) {
            doublePressRecognizer = new PressRecognizers.DoublePressRecognizer(
                    () -> {
                        L.h("Triggering double press alarm from " + this.pressedButton);
                        launchAlarm(this.pressedButton, PressType.DOUBLE);
                    }
            );
        }

        String pressed = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (BUTTON_ACTION_PRESSED.equals(pressed)) {
            processPressed(context);
        } else if (BUTTON_ACTION_RELEASED.equals(pressed)) {
            processReleased(context);
        }
    }

    /**
     * Start an alarm for an emergency
     */
    private void launchAlarm(VersityButton triggeredButton, PressType pressType) {
        // setPackage limits delivery of the broadcast to receivers in this app's own package.
        Intent launchTaeIntent = new Intent("at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE");
        launchTaeIntent.setPackage(NApplication.CONTEXT.getPackageName());
        launchTaeIntent.putExtra("at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE_EXTRA",
                getTaeCode(triggeredButton, pressType));
        NApplication.CONTEXT.sendBroadcast(launchTaeIntent);
    }

    /**
     * A DOUBLE press picks the first code and any other type picks the second; for example,
     * CUSTOM2 with LONG yields 170 and ALARM with DOUBLE yields 163. The logged fallback of 164 is
     * reached only for an enum constant that has no case here.
     */
    private static int getTaeCode(VersityButton triggeredButton, PressType pressType) {
        switch (triggeredButton) {
            case ALARM: return pressType == PressType.DOUBLE ? 163: 164;

            case CUSTOM1: return pressType == PressType.DOUBLE ? 167 : 168;
            case CUSTOM2: return pressType == PressType.DOUBLE ? 169 : 170;
            case CUSTOM3: return pressType == PressType.DOUBLE ? 171 : 172;
            case CUSTOM4: return pressType == PressType.DOUBLE ? 173 : 174;
        }

        L.e("UNEXPECTED button type: " + triggeredButton + ", " + pressType);
        return 164;
    }

    /**
     * If no MobiService is running, we execute service start flow
     *
     * @param context
     */
    private void startMobiServiceIfRequired(Context context) {
        // start mobi-call services
        if (!NApplication.isMobiServiceStarted()) {
            L.i("No MobiService was running. Starting now!");
            NApplication.startServices(context.getApplicationContext());
        }
    }

    /**
     * When both preferences are on, one press feeds both recognizers. The preferences are read
     * again on every event, so a settings change takes effect on the next press.
     */
    private void processPressed(Context context) {
        if (isLongPressActive(context)) {
            longPressRecognizer.onPressed();
        }
        if (isDoublePressActive(context)) {
            doublePressRecognizer.onPressed();
        }
    }

    private void processReleased(Context context) {
        if (isLongPressActive(context)) {
            longPressRecognizer.onReleased();
        }
        if (isDoublePressActive(context)) {
            doublePressRecognizer.onReleased();
        }
    }

    /**
     * Long press is on unless the preference is set; double press is off by default.
     */
    private boolean isLongPressActive(Context context) {
        return isPressTypeActive(context, "useSpectralinkLongPress", true);
    }

    private boolean isDoublePressActive(Context context) {
        return isPressTypeActive(context, "useSpectralinkDoublePress", false);
    }

    private boolean isPressTypeActive(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, defaultValue);
    }
}
