package ch.newvoice.mobicall.sip;

import ch.newvoice.mobicall.log.L;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.MediaSize;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallReplaceRequestParam;
import org.pjsip.pjsua2.OnCallReplacedParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTransferRequestParam;
import org.pjsip.pjsua2.OnCallTransferStatusParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.SipEvent;
import org.pjsip.pjsua2.SipTransaction;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_dir;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_dialog_cap_status;
import org.pjsip.pjsua2.pjsip_hdr_e;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_tsx_state_e;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.pjsua_call_vid_strm_op;

public class NVSIPCall extends Call
{

    public enum CallMediaStatus { CALL_MEDIA_VIDEO_START, CALL_MEDIA_VIDEO_STOP, CALL_MEDIA_ON_HOLD, CALL_MEDIA_UNHOLD };

    private VideoWindow mVideoWindow = null;
    private VideoPreview mVidPrevWindow = null;
    private NVSIPEventObserver mObserver = null;
    private CallMediaStatus mMediaStatus = null;
    private AudioMedia mAudMedia = null;
    private boolean mAllowTransmitVideo = false;
    private boolean mAutoTransmitVideo = false;
    private int mActiveCamera = 1;

    private boolean m_PTTCall = false;
    private boolean mIsTransfered = false;
    private float mVol = 1.0f;
    private String mRemoteTransferURI = null;


    NVSIPCall(NVSIPAccount acc, int call_id, NVSIPEventObserver observer)
    {
        super(acc, call_id);
        setVideoWindow(null);

        mObserver = observer;
        // Auto-transmit is read from the account config once, so later config changes don't affect
        // this call.
        mAutoTransmitVideo = acc.cfg.getVideoConfig().getAutoTransmitOutgoing();
    }
    
    /* Notification when call's state has changed. */
    @Override
    public void onCallState(OnCallStateParam prm)
    {
	CallInfo ci;

	// While a transfer request is pending, a disconnect is reported as a transfer instead of a
	// call state. The URI is cleared so this fires once. If call info can't be read, nothing is
	// reported.
	if (mRemoteTransferURI != null) {
	    try {
		ci = getInfo();
	    } catch (Exception e) {
		L.e("SIP", "Error getting call info: " + e.getMessage());
		L.e(e);
		return;
            }
	    if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
		mObserver.notifyCallTransfered(mRemoteTransferURI);
		mRemoteTransferURI = null;
		return;
	    }   
	}
	mObserver.notifyCallState(this);
	return;
    }

    /* Notification that call's media state has changed. */
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm)
    {
	CallInfo ci;
	
	try {
	    ci = getInfo();
	} catch (Exception e) {
	    L.e("SIP", "Error getting call info: " + e.getMessage());
	    L.e(e);
	    return;
	}

        CallMediaInfoVector cmv = ci.getMedia();
	
        for (int i = 0; i < cmv.size(); i++) {
            CallMediaInfo cmi = cmv.get(i);
	    
            // Audio under remote hold is connected too, so mAudMedia is set and the volume methods
            // work during hold.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                 cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // Connect the call to sound device
                mAudMedia = AudioMedia.typecastFromMedia(getMedia(i));
		
		// UNHOLD is set only when leaving ON_HOLD. Otherwise the previous status, such as
		// VIDEO_START, is kept.
		if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD) {
		    mMediaStatus = CallMediaStatus.CALL_MEDIA_ON_HOLD;
		} else if (mMediaStatus != null && mMediaStatus == CallMediaStatus.CALL_MEDIA_ON_HOLD){
		    mMediaStatus = CallMediaStatus.CALL_MEDIA_UNHOLD;
		}
		
                // Failures connecting to the sound device are logged.
                try {
		    SIPService.endp.audDevManager().getCaptureDevMedia().startTransmit(mAudMedia);
                    mAudMedia.startTransmit(SIPService.endp.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
		    L.e("SIP", "Error connecting call audio to sound device: " + e.getMessage());
		    L.e(e);
		}

            } else if(cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO) {
		if(cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID &&
		   cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
		{
		    // The previous window is deleted before being replaced, so its native object isn't
		    // left behind.
		    if (getVideoWindow() != null) {
			getVideoWindow().delete();
		    }

		    setVideoWindow(new VideoWindow(cmi.getVideoIncomingWindowId()));
		    setVidPrevWindow(new VideoPreview(cmi.getVideoCapDev()));

		    mMediaStatus = CallMediaStatus.CALL_MEDIA_VIDEO_START;

		    // With auto-transmit on, nothing is started here. Otherwise video is sent at once only
		    // if switchVideoMedia already allowed it; if not, the user is asked.
		    if (!mAutoTransmitVideo) {			
			if (mAllowTransmitVideo) {
			    startVideoTransmission();
			} else {
			    // We need to ask the user permission to transmit the video
			    mObserver.askPermissionToTransferVideo();
			}
		    }
		} else {
		    mMediaStatus = CallMediaStatus.CALL_MEDIA_VIDEO_STOP;
		}
		
	    }
	}

	// Reached after every media update, even when no media entry changed anything. It is skipped
	// only if call info can't be read.
	mObserver.notifyCallMediaState(this);
    }
    
    /* Notification that the remote party requests a transfer of this call;
     * the destination URI is kept until the call gets disconnected.
     */
    @Override
    public void onCallTransferRequest(OnCallTransferRequestParam prm)
    {
	super.onCallTransferRequest(prm);
	mRemoteTransferURI = prm.getDstUri();
    }
    
    /* Notification that the call is requested to be replaced.
     */
    @Override
    public void onCallReplaceRequest(OnCallReplaceRequestParam prm)
    {
	super.onCallReplaceRequest(prm);
    }
    
    /*
     * Notification when a call replaced.
     */
    @Override
    public void onCallReplaced(OnCallReplacedParam prm)
    {
	mObserver.notifyCallReplaced(prm.getNewCallId());
    }
    
    /* Notification about SIP transaction state being updated. This is a
     * general callback that can be used to monitor transaction state.
     * Application can implement this callback to monitor transactions, and
     * optionally modify the transaction state. Note that application should
     * only modify the transaction state if it really knows what it is doing.
     */
    @Override
    public void onCallTsxState(OnCallTsxStateParam prm)
    {
	super.onCallTsxState(prm);
	SipEvent e = prm.getE();
	SipTransaction tsx = e.getBody().getTsxState().getTsx();
	
	// Only outgoing requests (UAC) that completed are checked. Code 0 means no response and 2xx
	// means success; both are ignored. A rejected REFER, for example, produces a toast of "REFER:
	// " plus the status text.
	if (tsx.getRole() == pjsip_role_e.PJSIP_ROLE_UAC && tsx.getState() == pjsip_tsx_state_e.PJSIP_TSX_STATE_COMPLETED) {	    
	    // Report requests that completed without a 2xx answer
	    int code = tsx.getStatusCode();
	    if (code == 0 || code/100 == 2) return;
	    
	    L.d("SIP", "Tsxstate "+tsx.getMethod() +" code "+ tsx.getStatusCode() +" text "+ tsx.getStatusText());
	    String msg = tsx.getMethod() + ": " + tsx.getStatusText();
	    mObserver.notifyToastMessage(msg);
	    mObserver.notifyCallState(this);
	}
    }
    
    /* Notification that call transfer request status has been received.
     */
    @Override
    public void onCallTransferStatus(OnCallTransferStatusParam prm)
    {
	super.onCallTransferStatus(prm);
	L.d("SIP", "Call transfer status code "+ prm.getStatusCode() +" ("+ prm.getStatusCode().swigValue() +")"+
                      " reason "+ prm.getReason() +" final "+ prm.getFinalNotify());
	
	// A 2xx notification means the far end accepted the transfer. mIsTransfered is set before
	// hangup, so it stays true even if hangup throws.
	if (prm.getStatusCode().swigValue()/100 == 2) {
	    CallOpParam callParam = new CallOpParam(true);
	    prm.setStatusCode(pjsip_status_code.PJSIP_SC_GONE);
	    try {
		L.d("SIP", "Call has been transferred, hang up now");
		mIsTransfered = true;
		hangup(callParam);
	    } catch (Exception e) {
		L.d("SIP", "Error while hanging up transferred call");
		L.e(e);
	    }
	}
	//Provide some feedback
	mObserver.notifyToastMessage("Call transfer " + prm.getReason());
    }

    public CallMediaStatus getMediaStatus() {
	return mMediaStatus;
    }

    /**
     * Gets the speaker volume
     */
    public float getSpeakerVolume() {
	// Returns 1.0 on any failure, including before any audio media exists (mAudMedia null).
	try {
	    return (float) mAudMedia.getRxLevel();
	} catch (Exception e) {
	    L.e("MCALL", "Error getting speaker volume");
	    L.e(e);
	    return 1.0f;
        }
    }

    /**
     * Gets the microphone volume
     */
    public float getMicrophoneVolume() {
	try {
	    return (float) mAudMedia.getTxLevel();
	} catch (Exception e) {
	    L.e("MCALL", "Error getting microphone volume");
	    L.e(e);
	    return 1.0f;
        }
    }

    /**
     * Sets the speaker volume
     */
    public void setSpeakerVolume(float vol)
    {
	// Errors, including a missing audio media, are only logged and never thrown.
	try {
	    mAudMedia.adjustTxLevel(vol);
	} catch (Exception e) {
	    L.e("SIP", "Could not set speaker volume");
	    L.e(e);
	}
    }

    /**
     * Sets the microphone volume
     */
    public void setMicVolume(float vol)
    {
	try {
	    mAudMedia.adjustRxLevel(vol);
	} catch (Exception e) {
	    L.e("SIP", "Could not set microphone volume");
	    L.e(e);
	}
    }

    /**
     * Increase/decrease volume
     * @param step amount added to the current volume level (applied only while it stays between 0 and 2)
     */
    public void setVolumeAdjustment(float step)
    {
	// Steps made before audio media exists are dropped.
	if (mAudMedia != null) {
	    try {
		// mVol changes before the range check. From 1.8, a step of 0.5 gives 2.3, which isn't
		// applied; a later step of -0.5 brings it back to 1.8, which is applied.
		mVol += step;
		if (mVol < 0.0f || mVol > 2.0f) return;
		mAudMedia.adjustTxLevel(mVol);
		L.d("SIP", "Adjusted volume to " + mVol + " adjust " + step);
	    } catch(Exception e) {
		L.e("SIP", "Error adjusting volume level " + step);
		L.e(e);
	    }
	}
    }

    /**
     * Tries to add a video stream to a call that doesn't have it yet
     */
    public void switchVideoMedia() {
	try {
	    int media = vidGetStreamIdx();
	    L.d("SIP", "Default video stream is " + media);
	    
	    // An index that is negative or beyond the media count means there is no usable video
	    // stream.
	    if (media >= 0 && media < getInfo().getMedia().size()) {
		// If nothing is being sent, the direction becomes send and receive; otherwise the stream
		// is removed. Either way mAllowTransmitVideo becomes true, so later media updates start
		// transmission without asking.
		boolean isEnable = !vidStreamIsRunning(media, pjmedia_dir.PJMEDIA_DIR_ENCODING);
		
		L.d("SIP", "Video enable: " + isEnable);
		
		CallVidSetStreamParam param = new CallVidSetStreamParam();
		param.setMedIdx(media);
		param.setDir(pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING);
		vidSetStream(isEnable ? pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_DIR :
			     pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_REMOVE, param);

		mAllowTransmitVideo = true;
	    } else {
		mObserver.notifyToastMessage("Can't activate video on this call");
	    }
        } catch (Exception e) {
	    L.e("SIP", "Error adding a new video stream");
	    L.e(e);
        }
    }

    /**
     * Starts the video stream after it was beeing successfully added by the remote end
     */
    public void startVideoTransmission() {
	int media = vidGetStreamIdx();
	CallVidSetStreamParam param = new CallVidSetStreamParam();
	param.setMedIdx(media);
	param.setDir(pjmedia_dir.PJMEDIA_DIR_ENCODING);
	try {
	    vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT, param);
	} catch (Exception e) {
	    L.e("SIP", "Error starting video transmission");
	    L.e(e);
	}
    }
    
    /** 
     * Changes the video capture device from front to back (or vice-versa).
     */
    public void switchActiveCamera() {
	// Toggles between capture device ids 1 and 2. On failure it toggles back, so mActiveCamera
	// matches the device still in use.
	mActiveCamera = (mActiveCamera == 1) ? 2 : 1; //@@todo should better if retrieved from pjmedia
	int media = vidGetStreamIdx();
	CallVidSetStreamParam param = new CallVidSetStreamParam();
	param.setMedIdx(media);
	param.setCapDev(mActiveCamera);

	L.d("SIP", "Change device to: " + param.getCapDev());
	
	try {
	    vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV, param);
	} catch (Exception e) {
	    mActiveCamera = (mActiveCamera == 1) ? 2 : 1;
	    L.e("SIP", "Error changing the active camera. Set back to " + mActiveCamera);
	    L.e(e);
	}
    }

    /**
     * Marks a call as being in PTT mode (talking)
     */
    public void setCallToPtt() {
	m_PTTCall = true;
    }

    /**
     * Returns if the user is currenty speaking in the PTT call
     * @return true if call is in ptt mode (talking)
     */
    public boolean isPTTCall() {
	return m_PTTCall;
    }

    public boolean isTransfered() {
	return mIsTransfered;
    }
    
    /**
     * Width/height ratio of the video window. -1 if video window doesn't exists
     */
    public float getVideoAspectRatio() {
	return getVideoAspectRatio(getVideoWindow());
    }

    public float getVideoPreviewAspectRatio() {
	// Requires a preview, which only exists after incoming video became active. Otherwise this
	// throws.
	return getVideoAspectRatio(getVidPrevWindow().getVideoWindow());
	}

    private float getVideoAspectRatio(VideoWindow vidWindow)
    {
	// Stays -1 if there is no window or its size can't be read. For example, 640x480 gives 1.333.
	// A height of 0 gives Infinity or NaN, not an exception.
	float aspectRatio = -1;

	if (vidWindow != null) {
	    try {
		MediaSize ms = vidWindow.getInfo().getSize();
		aspectRatio = (float)ms.getW() / ms.getH();
		L.d("SIP", "Video size " + ms.getW() + "x" + ms.getH() +" aspect ratio " + aspectRatio);
	    } catch (Exception e) {
		L.e("SIP", "Could not get media size for video window");
		e.printStackTrace();
	    }
	}
	
	return aspectRatio;
    }

    /**
     * @return the mVideoWindow
     */
    public VideoWindow getVideoWindow()
    {
        return mVideoWindow;
    }

    /**
     * @param vidWindow the video window to set
     */
    public void setVideoWindow(VideoWindow vidWindow)
    {
        this.mVideoWindow = vidWindow;
    }


    /**
     * @return the mVidPrevWindow
     */
    public VideoPreview getVidPrevWindow()
    {
        return mVidPrevWindow;
    }

    /**
     * @param mVidPrevWindow the mVidPrevWindow to set
     */
    public void setVidPrevWindow(
        VideoPreview mVidPrevWindow)
    {
        this.mVidPrevWindow = mVidPrevWindow;
    }


    /**
     * Determines if the remote end has video capability
     * @return true if remote SDP has video stream attached to it
     */
    public boolean remoteHasVideoCapability() {
	boolean hasVideo = false;
	try {
	    // Also returns false when call info can't be read.
	    if (getInfo().getRemVideoCount() > 0) {
		hasVideo = true;
	    }
	} catch (Exception e) {
        }
	return hasVideo;
    }

    /**
     * Check if call can be blind tranferred
     * @return true if call can be blindly transferred
     */
    public boolean canBeBlindTransferred() {
	// Looks for REFER in the remote Allow header.
	if (remoteHasCap(pjsip_hdr_e.PJSIP_H_ALLOW.swigValue(), "", "REFER") == pjsip_dialog_cap_status.PJSIP_DIALOG_CAP_SUPPORTED) {
	    return true;
	}
	return false;
    }

    /**
     * Checks if call can be replaced
     * @return true is remote supports "replaces" feature
     */
    public boolean canReplaceCall() {
	// Looks for the "replaces" option in the remote Supported header.
	if (remoteHasCap(pjsip_hdr_e.PJSIP_H_SUPPORTED.swigValue(), "", "replaces") == pjsip_dialog_cap_status.PJSIP_DIALOG_CAP_SUPPORTED) {
	    return true;
	}
	return false;
    }
}
