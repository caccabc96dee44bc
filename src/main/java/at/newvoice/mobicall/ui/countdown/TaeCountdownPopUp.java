/*
 * Counts down before an alarm: after the given seconds, unless cancelled, it passes the TAE code
 * and location type to the application's alarm launcher, while looping a ringtone and vibrating.
 * show starts it with these values as extras, or launches at once when no context is given.
 * onCreate fetches services and reads the extras that onStart uses to schedule the job, start the
 * ring and sound; launchJobScheduled keeps a later onStart from scheduling again. Both buttons and
 * the timed job end through close, which stops sound and vibration before finishing.
 */
package at.newvoice.mobicall.ui.countdown;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.FileUtils;

import java.io.IOException;

public class TaeCountdownPopUp extends OrientedActivity {

    private static final String EXTRA_KEY_TAE_CODE = "taeCode";
    private static final String EXTRA_KEY_LOC_TYPE = "locType";
    private static final String EXTRA_KEY_COUNTDOWN_S = "countdownS";
    private static final String EXTRA_KEY_RINGTONE = "ringtoneFileName";

    private int taeCode = 102;
    private int locType = -1;
    private int countDownSeconds = 10;
    private String ringToneFileName;

    /**
     * One player for the activity's whole life, reset before each use and released in onDestroy.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private Vibrator vibrator;
    private AudioManager audioManager;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper when the countdown ends, or directly from the launch-now button;
     * either way it launches, then closes.
     */
    private final Runnable launchAlarmJob = () -> {
        NApplication.CONTEXT.getAlarmsLauncher().launch(taeCode, locType);
        close();
    };
    /**
     * Set when the job is posted and cleared by cancel, so onStart after a stop and restart
     * neither reposts the job nor restarts ringing.
     */
    private boolean launchJobScheduled = false;

    public static void show(final Context context, final int countdownS, final int taeCode, final int locType, final String ringtoneFileName) {
        // With no context no activity can be started, so the alarm is launched immediately without
        // a countdown.
        if (context == null) {
            L.e("NOT showing countdown for TAE " + taeCode + ": No context object available. Launching directly...");
            NApplication.CONTEXT.getAlarmsLauncher().launch(taeCode, locType);
            return;
        }

        final Intent intent = new Intent(context, TaeCountdownPopUp.class);
        intent.putExtra(EXTRA_KEY_TAE_CODE, taeCode);
        intent.putExtra(EXTRA_KEY_LOC_TYPE, locType);
        intent.putExtra(EXTRA_KEY_COUNTDOWN_S, countdownS);
        intent.putExtra(EXTRA_KEY_RINGTONE, ringtoneFileName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title));
        setContentView(R.layout.tae_countdown_popup);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.65f;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        readParamsFromIntent();
        initViews();
    }

    private void readParamsFromIntent() {
        // Missing extras fall back to the defaults given here; the ringtone name stays null if
        // absent.
        taeCode = getIntent().getIntExtra(EXTRA_KEY_TAE_CODE, 100);
        locType = getIntent().getIntExtra(EXTRA_KEY_LOC_TYPE, 0);
        countDownSeconds = getIntent().getIntExtra(EXTRA_KEY_COUNTDOWN_S, 10);
        ringToneFileName = getIntent().getStringExtra(EXTRA_KEY_RINGTONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!launchJobScheduled) {
            // Uses the same seconds as the ring animation, e.g. 10 s posts the job 10000 ms ahead,
            // so the arc empties as the alarm launches.
            mainThreadHandler.postDelayed(launchAlarmJob, countDownSeconds * 1000L);
            launchJobScheduled = true;
            ((CountdownProgressView) findViewById(R.id.countdownView)).startCountdown(countDownSeconds);

            ringAndVibrate();
        }
    }

    private void initViews() {
        findViewById(R.id.countdown_btn_cancel).setOnClickListener(v -> {
            // Removing the pending job before closing is what keeps the alarm from launching after
            // cancel.
            mainThreadHandler.removeCallbacks(launchAlarmJob);
            launchJobScheduled = false;

            close();
        });

        findViewById(R.id.countdown_btn_launch_now).setOnClickListener(v -> {
            // The pending job is removed first so running it directly launches the alarm only
            // once.
            mainThreadHandler.removeCallbacks(launchAlarmJob);
            launchAlarmJob.run();
        });
    }

    private void close() {
        stopRingAndVibration();
        finish();
    }

    @Override
    public void onBackPressed() {
        // NOP
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    private void ringAndVibrate() {
        L.i("Starting ringing/vibration for TAE countdown..");
        // Stops any earlier sound and vibration so a repeated call starts fresh.
        stopRingAndVibration();

        DeviceUtils.unmutePhone(this);

        // Repeat index 0 loops the whole pattern, 0 ms wait, 500 ms on, 10 ms off, until
        // vibrator.cancel.
        vibrator.vibrate(new long[]{0, 500, 10}, 0);

        try {
            Uri selectedRingtoneUri = FileUtils.getRingtoneFromResources(this, ringToneFileName);

            // Falls back to a sound bundled in the app's raw resources when no ringtone is found
            // for the name.
            if (selectedRingtoneUri == null) {
                selectedRingtoneUri = Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/" + R.raw.menu_finished);
            }

            L.d("Preparing to play sound at " + selectedRingtoneUri);

            // reset returns the player to the idle state setDataSource requires, also after an
            // earlier prepare or error.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(NApplication.CONTEXT, selectedRingtoneUri);

            // Plays on the ring stream, so the sound follows ringer volume, and loops until
            // stopped.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setLooping(true);

            // Raises the ring stream to its maximum; FLAG_PLAY_SOUND asks the system to sound the
            // change.
            audioManager.setStreamVolume(AudioManager.STREAM_RING,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                    AudioManager.FLAG_PLAY_SOUND);

            // Preparation runs asynchronously; playback starts in the prepared listener below.
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            // Setup failures are logged and the method carries on, so vibration still runs without
            // sound.
            L.e("Countdown ringing failed!");
            L.e(e);
        }

        mediaPlayer.setOnPreparedListener(mp -> {
            L.i("TAE countdown media player successfully prepared, starting!");
            mp.start();
        });
        // On a playback error the player is reset to idle, ending the loop; returning false
        // reports the error as unhandled.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            L.e("ERROR when playing countdown: " + mp + ", what: " + what + ", extra: " + extra);
            mp.reset();
            return false;
        });

        L.i("Starting ringing/vibration for TAE countdown.. completed. Volume: " + audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    private void stopRingAndVibration() {
        // stop() is called only while playing. The player is released in onDestroy, and a launch
        // job still pending then calls this afterwards.
        if (!isDestroyed() && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Ends the repeating vibration pattern, whether or not the player could be stopped.
        vibrator.cancel();
    }
}
