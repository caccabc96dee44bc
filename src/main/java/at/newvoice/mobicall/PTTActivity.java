/*
 * Push-to-talk call screen driven by SIP call-state callbacks. It becomes the service's observer
 * in onResume and stops being one in onStop, hanging up first if a call is ringing or connected. A
 * connected call reveals the volume controls and, in half duplex, the push-to-talk button. Holding
 * that button mutes the speaker and opens the microphone; releasing it reverses both. A terminated
 * call closes the screen. The duplex mode is read from the "ptt_comm" preference each time it is
 * needed.
 */
package at.newvoice.mobicall;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.newvoice.mobicall.sip.NVCallObserver;
import ch.newvoice.mobicall.sip.SIPService;

public class PTTActivity extends OrientedActivity implements NVCallObserver, View.OnTouchListener {

    private SIPService mSIPClient = SIPService.getInstance();
    private TextView mStatusInfo = null;
    private TextView mCallDetailMessage = null;
    /**
     * Set from ringing or connected until terminated; onStop hangs up only while it is true.
     */
    private boolean mCallActive = false;

    private SeekBar mSeekSpeakerVolume = null;
    private SeekBar mSeekMicVolume = null;
    private TextView mtvSpeakerVol = null;
    private TextView mtvMicrVol = null;
    private ToggleButton mPttButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ptt);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // These flags let the screen wake the display and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mStatusInfo = (TextView) findViewById(R.id.details_callstatus);
        mStatusInfo.setText(R.string.sip_ready);
        mCallActive = false;
        mCallDetailMessage = (TextView) findViewById(R.id.details_message);
        mCallDetailMessage.setText("");


        //Sound Volume Seek
        mSeekSpeakerVolume = (SeekBar) findViewById(R.id.spkvol_seekbar);
        mSeekMicVolume = (SeekBar) findViewById(R.id.micvol_seekbar);

        mSeekSpeakerVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setSpeakerVolume(progress);
            }
        });

        mSeekMicVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setMicrohponeVolume(progress);
            }
        });

        mtvSpeakerVol = (TextView) findViewById(R.id.speaker_volume);
        mtvMicrVol = (TextView) findViewById(R.id.micro_volume);

        //Push to talk
        mPttButton = (ToggleButton) findViewById(R.id.pushToTalk);
        mPttButton.setOnTouchListener(this);

        // For an incoming PTT call that already has a state, that state is replayed, so the screen
        // shows ringing or connected without waiting for the next callback.
        if (mSIPClient.isIncomingPTTCall()) {
            NVCallObserver.NVCallState info = mSIPClient.getCurrentCallState();
            if (info != null && info.callState != null) {
                // Simulate a call status change
                onCallStateChanged(info);
            }
        }
    }

    /**
     * Bar progress is a percentage turned into a gain, for example 75 becomes 0.75. The label
     * always follows the bar, but the gain reaches the service only in full duplex. In half
     * duplex, onTouch applies the bar values on press and release.
     */
    private void setSpeakerVolume(int volume) {
        mtvSpeakerVol.setText(getString(R.string.spk_vol) + " " + volume + "%");
        float fVol = volume / 100.0f;
        if (isCommFullDuplex()) mSIPClient.setSpeakerVolume(fVol);
    }

    /**
     * Uses the same mapping as setSpeakerVolume, applied to the microphone.
     */
    private void setMicrohponeVolume(int volume) {
        mtvMicrVol.setText(getString(R.string.mic_vol) + " " + volume + "%");
        float fVol = volume / 100.0f;
        if (isCommFullDuplex()) mSIPClient.setMicVolume(fVol);
    }

    /**
     * The labels read 100% whatever the bars currently show.
     */
    private void updateVolumes() {
        mtvSpeakerVol.setText(getString(R.string.spk_vol) + " 100%");
        mtvMicrVol.setText(getString(R.string.mic_vol) + " 100%");
        mSeekSpeakerVolume.setVisibility(View.VISIBLE);
        mSeekMicVolume.setVisibility(View.VISIBLE);
        mtvSpeakerVol.setVisibility(View.VISIBLE);
        mtvMicrVol.setVisibility(View.VISIBLE);
    }

    private boolean isCommFullDuplex() {
        // Retrieve if full duplex or half duplex
        SharedPreferences sCfg = NApplication.getApplicationSharedPreferences();
        // A missing "ptt_comm" value counts as full duplex; any stored value other than "fd" means
        // half duplex.
        return sCfg.getString("ptt_comm", "fd").equals("fd");
    }

    private void checkPTTButton() {
        // Full duplex needs no button. Half duplex starts with the microphone muted until the
        // button is pressed.
        if (isCommFullDuplex()) {
            mPttButton.setVisibility(View.GONE);
        } else {
            // Half duplex PTT, mute mic
            mPttButton.setVisibility(View.VISIBLE);
            mSIPClient.setMicVolume(0.0f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup SIP
        mSIPClient.setCallStateObserver(PTTActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCallActive) {
            mSIPClient.hangupCall();
        }
        mSIPClient.setCallStateObserver(null);
    }

    /**
     * Video, transfer, hold and presence callbacks are not used by this screen.
     */
    @Override
    public void setupVideoSurface() {
    }

    @Override
    public void destroyVideoSurface() {
    }

    @Override
    public void askPermissionToTransferVideo() {
    }

    @Override
    public void onRemoteURITransfered(String remoteURI) {

    }

    @Override
    public void onCallStateChanged(final NVCallObserver.NVCallState info) {
        // State changes are applied on the UI thread, whichever thread the service calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (info.callState) {
                    // The active flag is cleared before finish(), so the following onStop does not
                    // hang up again.
                    case CALL_TERMINATED:
                        mStatusInfo.setText(R.string.sip_ready);
                        mCallDetailMessage.setText("");
                        mCallActive = false;
                        finish();
                        break;

                    case CALL_CONNECTED:
                        mCallActive = true;
                        mStatusInfo.setText(getString(R.string.ptt_session_connected) + " " + info.remoteURI);
                        mCallDetailMessage.setText(R.string.ptt_session_can_talk);
                        updateVolumes();
                        checkPTTButton();
                        break;

                    case CALL_RINGING:
                        // Ringing already counts as active, so leaving the screen while the call
                        // rings hangs it up.
                        mCallActive = true;
                        mStatusInfo.setText(getString(R.string.ptt_service_connecting_with) + " " + info.remoteURI);
                        mCallDetailMessage.setText("");
                        break;
                    // Other states leave the screen unchanged.
                    default:
                        break;
                }
            }
        });

    }

    @Override
    public void onCallHoldChanged(boolean isOnHold) {
    }

    @Override
    public void onPresenceEnabledChange(boolean isEnabled) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On down, the speaker is muted and the microphone set to its bar level, for example
        // progress 80 gives 0.8. On up or cancel, the microphone is muted and the speaker restored
        // from its bar.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mSIPClient.setSpeakerVolume(0.0f);
            mSIPClient.setMicVolume(mSeekMicVolume.getProgress() / 100.0f);

        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mSIPClient.setMicVolume(0.0f);
            mSIPClient.setSpeakerVolume(mSeekSpeakerVolume.getProgress() / 100.0f);
        }

        // Returning false leaves the event unconsumed, so the ToggleButton still handles the touch
        // itself.
        return false;
    }
}
