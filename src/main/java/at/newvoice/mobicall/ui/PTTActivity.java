/*
 * Drives a push-to-talk SIP call screen. While resumed it is the call-state observer of the shared
 * SIPService; it updates the status text as the call rings and connects, and finishes on
 * termination. The "ptt_comm" preference picks full duplex ("fd", the default) or half duplex. In
 * full duplex the sliders set speaker and mic volume directly and the talk button is hidden. In
 * half duplex the mic starts muted, and onTouch swaps the two: pressing mutes the speaker and
 * opens the mic at the slider level, releasing does the reverse. Stopping the activity hangs up an
 * active call and detaches the observer.
 */
package at.newvoice.mobicall.ui;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.sip.NVCallObserver;
import ch.newvoice.mobicall.sip.SIPService;

public class PTTActivity extends OrientedActivity implements NVCallObserver, View.OnTouchListener
{
	private SIPService mSIPClient = SIPService.getInstance();
	
	private TextView mStatusInfo = null; 
	private TextView mCallDetailMessage = null;
	/**
	 * Set on ringing or connected and cleared on termination. onStop reads it to decide whether to
	 * hang up.
	 */
	private boolean mCallActive = false;
	
	private SeekBar mSeekSpeakerVolume = null;
	private SeekBar mSeekMicVolume = null;
	private TextView mtvSpeakerVol = null;
	private TextView mtvMicrVol = null;
	private ToggleButton mPttButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptt);
		// The portrait lock is skipped only on API level 26 (Android 8.0).
		if(android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//Deaktivierung des Sperrbildschirms, das Display wird eingeschaltet
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); //Turn the screen on when the activity is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); //Show the activity even when the device is locked
		
		mStatusInfo = (TextView) this.findViewById(R.id.details_callstatus);
		mStatusInfo.setText(R.string.sip_ready);
		mCallActive = false;
		
		mCallDetailMessage = (TextView) this.findViewById(R.id.details_message);
		mCallDetailMessage.setText("");
		
		mSeekSpeakerVolume = (SeekBar)findViewById(R.id.spkvol_seekbar);
		mSeekMicVolume = (SeekBar)findViewById(R.id.micvol_seekbar);
		mSeekSpeakerVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		 {
			 public void onStopTrackingTouch(SeekBar seekBar)
			 {
			 }
			 public void onStartTrackingTouch(SeekBar seekBar)
			 {
	
			 }
			 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			 {			
				 setSpeakerVolume(progress);
			 }
		 });
		 
		mSeekMicVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		 {
			 public void onStopTrackingTouch(SeekBar seekBar)
			 {
			 }
			 public void onStartTrackingTouch(SeekBar seekBar)
			 {
	
			 }
			 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			 {
				  setMicrohponeVolume(progress);
			 }
		 });
		 
		mtvSpeakerVol = (TextView)findViewById(R.id.speaker_volume);
		mtvMicrVol = (TextView)findViewById(R.id.micro_volume);
		mPttButton = (ToggleButton)findViewById(R.id.pushToTalk);
		mPttButton.setOnTouchListener(this);
		
		// An incoming PTT call may already be under way, so its current state is replayed here to
		// bring the screen up to date before the observer is attached in onResume.
		if(mSIPClient.isIncomingPTTCall())
		{
			NVCallState currentState = mSIPClient.getCurrentCallState();
			
			if(currentState != null && currentState.callState != null)
				this.onCallStateChanged(currentState);
		}
    }
    
    private void setSpeakerVolume(int progress)
    {
    	mtvSpeakerVol.setText(getString(R.string.spk_vol) + " " + progress + "%");
		// Maps the slider's percentage to a 0–1 gain, so a progress of 75 becomes 0.75.
		float vol =  (float)progress / 100f;
		// In half duplex only the label changes; onTouch applies the slider levels when the button
		// is pressed or released.
		if(isCommFullDuplex())
			mSIPClient.setSpeakerVolume(vol);
    }
    
    private void setMicrohponeVolume(int progress)
    {
    	mtvMicrVol.setText(getString(R.string.mic_vol) + " " + progress + "%");
    	float vol =  (float)progress / 100f;
    	if(isCommFullDuplex())
        	mSIPClient.setMicVolume(vol);
    }
    
    private void updateVolumes()
    {
    	// The labels show 100%, but the slider positions are not changed here.
    	mtvSpeakerVol.setText(getString(R.string.spk_vol) + " " + 100 + "%");
		mtvMicrVol.setText(getString(R.string.mic_vol) + " " + 100 + "%");
		
		mSeekSpeakerVolume.setVisibility(View.VISIBLE);
		mSeekMicVolume.setVisibility(View.VISIBLE);
		
		mtvSpeakerVol.setVisibility(View.VISIBLE);
		mtvMicrVol.setVisibility(View.VISIBLE);
    }
    
    private boolean isCommFullDuplex()
    {
    	SharedPreferences shared = NApplication.getApplicationSharedPreferences();
    	// A missing preference counts as full duplex.
    	return shared.getString("ptt_comm", "fd").equals("fd");
    }
    
    private void checkPTTButton()
    {
    	if(isCommFullDuplex())
    		mPttButton.setVisibility(View.GONE);
    	else
    	{
    		mPttButton.setVisibility(View.VISIBLE);
    		// In half duplex the mic stays muted until the talk button is pressed.
    		mSIPClient.setMicVolume(0);
    	}    	
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// The observer is set on resume but only cleared in onStop, so state changes are still
    	// handled while paused.
    	mSIPClient.setCallStateObserver(this);
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
		// Hangs up before the observer is removed, so the hang-up is decided while the call is
		// still known to be active.
		if(mCallActive)
			mSIPClient.hangupCall();
    	mSIPClient.setCallStateObserver(null);
    }
    
    @Override
    public void onCallStateChanged(final NVCallState  state)
	{
		// Views are changed on the UI thread because the state may be reported from another
		// thread.
		runOnUiThread(new Runnable()
		{		
			public void run()
			{
				// Any other call state leaves the screen as it is.
				switch(state.callState)
				{
    				case CALL_RINGING:
    				{
    					mCallActive = true;
    					mStatusInfo.setText(getString(R.string.ptt_service_connecting_with) + " " + state.remoteURI);
    					mCallDetailMessage.setText("");
    					break;
    				}
    				case CALL_CONNECTED:
    				{
    					mCallActive = true;
    					mStatusInfo.setText(getString(R.string.ptt_session_connected) + " " + state.remoteURI);
    					mCallDetailMessage.setText(R.string.ptt_session_can_talk);
    					updateVolumes();
    					checkPTTButton();
    					break;
    				}
    				case CALL_TERMINATED:
    				{
						mStatusInfo.setText(R.string.sip_ready);
						mCallDetailMessage.setText("");
						mCallActive = false;
						// By the time onStop runs after this, mCallActive is already false, so no
						// second hang-up is sent.
						finish();
    					break;
    				}
				}
			}
    	});    	
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		if(e.getAction() == MotionEvent.ACTION_DOWN)
		{
			mSIPClient.setSpeakerVolume(0);
			mSIPClient.setMicVolume(mSeekMicVolume.getProgress() / 100f);
		}
		else if(e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
		{
			mSIPClient.setMicVolume(0);
			mSIPClient.setSpeakerVolume(mSeekSpeakerVolume.getProgress() / 100f);
		}
		// Returning false lets the toggle button go on with its own touch handling.
		return false;
	}
	
	/**
	 * The remaining observer callbacks do nothing on this screen.
	 */
	public void onRemoteURITransfered(String remoteURI)
	{}
	
	public void onCallHoldChanged(boolean isOnHold)
	{}

	public void destroyVideoSurface()
	{}
	
	public void setupVideoSurface()
	{}

	public void askPermissionToTransferVideo()
	{}

	public void onPresenceEnabledChange(boolean enable)
	{}
}
