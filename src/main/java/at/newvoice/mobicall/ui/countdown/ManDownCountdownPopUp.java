/*
 * Shows a dimmed, screen-waking pop-up with a countdown ring and a title chosen by the caller.
 * Each button passes a reply action to Utils.broadCastAction and closes it; a receiver registered
 * in onCreate and unregistered in onDestroy closes it when a recovered or no-response action
 * arrives. The countdown is only visual: nothing in this class acts when it reaches zero.
 */
package at.newvoice.mobicall.ui.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

public class ManDownCountdownPopUp extends OrientedActivity {

    private static final String EXTRA_KEY_COUNTDOWN_S = "countdownS";
    private static final String EXTRA_KEY_ALARM_STRING_ID = "alarmStringId";

    private int countDownSeconds = 10;

    /**
     * FLAG_ACTIVITY_NEW_TASK is what lets this start from a context that is not an activity, such
     * as a service.
     */
    public static void show(final Context context, final int alarmStringId, final int countdownS) {
        final Intent intent = new Intent(context, ManDownCountdownPopUp.class);
        intent.putExtra(EXTRA_KEY_COUNTDOWN_S, countdownS);
        intent.putExtra(EXTRA_KEY_ALARM_STRING_ID, alarmStringId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title));
        setContentView(R.layout.mandown_countdown_popup);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.65f;

        // Wakes the screen and shows above the lock screen so the pop-up is seen on a locked
        // device.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Below Android O the window gets the toast type; from O on it keeps its default type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        readParamsFromIntent();
        initViews();
        initBroadcastReceiver();
    }

    private void readParamsFromIntent() {
        // Falls back to 10 seconds when the extra is absent.
        countDownSeconds = getIntent().getIntExtra(EXTRA_KEY_COUNTDOWN_S, 10);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((CountdownProgressView) findViewById(R.id.countdownView)).startCountdown(countDownSeconds);

        // Without the extra the title shows the app name string.
        final int alarmStringId = getIntent().getIntExtra(EXTRA_KEY_ALARM_STRING_ID, R.string.app_name);
        ((TextView) findViewById(R.id.countdown_title)).setText(alarmStringId);
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("MANDOWN_RECOVERED");
        intentFilter.addAction("MANDOWN_NO_RESPONSE");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Exceptions from unregistering are logged, not rethrown, so destruction still completes.
        try {
            unregisterReceiver(receiver);
        } catch (final Exception e) {
            L.w("Live cycle issue: Exception when unregistering broadcast receiver: " + e);
        }
    }

    /**
     * Any action matching the filter closes the pop-up; the intent itself is not inspected.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private void initViews() {
        // Cancel replies MANDOWN_POPUP_IS_OK and launch-now replies MANDOWN_POPUP_SEND_NOW; either
        // closes the pop-up at once without waiting for an answering broadcast.
        findViewById(R.id.countdown_btn_cancel).setOnClickListener(v -> {
            Utils.broadCastAction("MANDOWN_POPUP_IS_OK");
            finish();
        });

        findViewById(R.id.countdown_btn_launch_now).setOnClickListener(v -> {
            Utils.broadCastAction("MANDOWN_POPUP_SEND_NOW");
            finish();
        });
    }

    /**
     * Back is swallowed, so the pop-up closes only through a button or a received action.
     */
    @Override
    public void onBackPressed() {
        // NOP
    }
}
