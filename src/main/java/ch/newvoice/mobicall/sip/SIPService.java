/*
 * Runs a sticky Android service that owns the pjsua2 SIP endpoint, the single SIP account and the
 * call the UI is working on, and turns shared preferences into account configuration.
 * onStartCommand calls init only while the static endpoint is null and "useSIP" is set; init
 * builds the endpoint and transports, starts the library, then readSettings creates the account
 * and buddy subscriptions before the tone generator and music-on-hold player are made. Stack
 * callbacks arrive through the NVSIPEventObserver methods, which update mCurrentCall, mCallState
 * and presence and report to the registered NVCallObserver, while call teardown is posted to the
 * main-thread handler and finished in callEnded. Preference edits come back through
 * onSharedPreferenceChanged, which either patches the live account config or rebuilds it. The
 * static fields mCurrentCall, mTransferReplaces, endp and INSTANCE are shared by every caller in
 * the process.
 */
package ch.newvoice.mobicall.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobicall.records.ChatHistory;
import at.newvoice.mobicall.records.InstantMessageLine;
import at.newvoice.mobicall.ui.MessageActivity;
import at.newvoice.mobicall.ui.PTTActivity;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.NotificationUtils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.io.File;
import java.util.Locale;

import org.pjsip.pjsua2.AudioMediaPlayer;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.PresenceStatus;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SendTypingIndicationParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.ToneGenerator;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_constants_;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pj_turn_tp_type;
import org.pjsip.pjsua2.pjmedia_orient;
import org.pjsip.pjsua2.pjrpid_activity;
import org.pjsip.pjsua2.pjsip_cred_data_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_100rel_use;
import org.pjsip.pjsua2.pjsua_buddy_status;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_stun_use;

public class SIPService extends Service implements NVSIPEventObserver, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * One id is used for the foreground status notification, so each registration change replaces
	 * the previous notification instead of adding a new one.
	 */
	private static final int NOTIFICATION_ID = 1518;
	
	/** Default port number for SIP
	 */
	private static final int SIP_PORT = 5060;
	
	/** Front video camera
	 */
	public static final int PJMEDIA_FRONT_CAMERA = 1;
	
	public static final int PJMEDIA_REAR_CAMERA = 2;

	/**
	 * Echo canceller option value handed to setEcOptions when init builds the media config.
	 */
	private static final int PJMEDIA_ECHO_WEBRTC = 3;
	

	/**
	 * The one call that answer, hangup, hold, DTMF, transfer and volume operations act on;
	 * callUri, startPTT, notifyIncomingCall, callEnded and performCallReplacement replace it, and
	 * callEnded clears it only when the call that ended is this one.
	 */
	private static NVSIPCall mCurrentCall;

	// If attended transfer, this call replaces the current one
	private static NVSIPCall mTransferReplaces;
	
	/**
	 * Created by init and set back to null by terminate; onStartCommand treats null as "stack not
	 * started yet".
	 */
	public static Endpoint endp;

	private SharedPreferences m_sharedPreferences = NApplication.getApplicationSharedPreferences();
	
	/**
	 * Gates displayMsg, so toasts appear only while the "sipDebug" preference is on.
	 */
	private boolean mSIPdebug = false;
	
	/**
	 * Main-looper handler created in onCreate; toasts and callEnded are posted through it so they
	 * run on the UI thread.
	 */
	private Handler mHandler = null;
	private NVSIPAccount mSIPAcc = null;
	private NVSIPAccountConfig mAcCfg = null;
	private NVSIPLogWritter mLogWriter = null;
	/**
	 * Call id from notifyCallReplaced waiting to become the current call; -1 means nothing is
	 * pending, and performCallReplacement resets it to -1 once used.
	 */
	private int mCallToReplace = -1;
	
	private MediaPlayer mRingTonePlayer = null;
	private ToneGenerator mToneGenerator = null;
	private NVToneConfigurator mToneConfig = null;
	private NVCallObserver mCallObserver = null;
	/**
	 * Last state pushed to the call observer; displayOverlay reads it to decide whether a call is
	 * still running.
	 */
	private NVCallObserver.NVCallState mCallState = null;
	/**
	 * Peer for instant messages and typing indications, replaced by each setURIToMessage call and
	 * null after a failed create.
	 */
	private NVBuddy mRemoteBuddy = null;
	/**
	 * True after an incoming PTT call was auto-answered, reset to false when startPTT places
	 * outgoing PTT calls.
	 */
	private boolean mIncomingPTTCall = false;
	private boolean mVibrateOnIncomingCall = false;
	/**
	 * Music-on-hold player, null when no MOH file was found at init or the player could not be
	 * created.
	 */
	private AudioMediaPlayer mMediaPlayer = null;
	/**
	 * While true, the volume keys adjust the MOH level instead of the call volume.
	 */
	private boolean mIsPlayingMOH = false;
	/**
	 * Current MOH transmit level, starting at unity; setMOHVolumeAdjustment moves it in steps.
	 */
	private float mVol = 1.0f;
	/**
	 * Video stream count for new calls and unhold re-INVITEs: 1 when "videoEnable" is on,
	 * otherwise 0.
	 */
	private int mVideoCount = 0;
	private NVPresenceStatus mPresenceStatus = NVPresenceStatus.NV_STATUS_UNKNOWN;
	private final String SIP_NOTIFICATION_CHANNEL_ID = "sip_notifications";
	private final String SIP_NOTIFICATION_CHANNEL_NAME = "SIP Notifications";
	
	/**
	 * Floating "connected with" banner shown over other apps; built once in onCreate and added to
	 * or removed from the window manager by displayOverlay and hideOverlay.
	 */
	private LinearLayout mCallOverlayLayout = null;
	private TextView mCallOverlaySummary = null;
	private boolean mOverlayIsShowing = false;
	private WindowManager.LayoutParams mOverlayParams = null;
	private WindowManager mWinManager = null;
	
	public static NVSIPCall getCurrentCall()
	{
		return mCurrentCall;
	}
	
	public void setCallStateObserver(NVCallObserver observer)
	{
		mCallObserver = observer;
	}
	
	public NVCallObserver.NVCallState getCurrentCallState()
	{
		return mCallState;
	}

	/**
	 * Result of checkForInit, telling a preference handler whether it may patch the live account
	 * or the stack was just built from the new settings.
	 */
	private enum InitCheck 
	{
		NOT_ENOUGH_INFO,
		INIT_DONE,
		ALREADY_INITIALIZED
	}

	/**
	 * Assigned in onCreate and never cleared, so getInstance returns null only before the service
	 * was first created.
	 */
	private static SIPService INSTANCE;

	public static SIPService getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Copies the account and dialing preferences into fields; a non-numeric
	 * "SIPoutboundPrefixLength" makes Integer.parseInt throw, which propagates to init or the
	 * preference handler that called this.
	 */
	private void getSettings() 
	{
		m_sIP = m_sharedPreferences.getString("SIPpbxIP", "");
		m_sExt = m_sharedPreferences.getString("SIPpbxExtension", "");
		m_sPassw = m_sharedPreferences.getString("SIPpbxPassword", "");
		// A realm of "*" lets the digest credential answer any realm the server challenges with.
		m_sRealm = m_sharedPreferences.getString("SIPpbxRealm", "*");

		m_iRingLoudness = m_sharedPreferences.getInt("SIPringVolume", 1);
		m_sCallingCard = m_sharedPreferences.getString("ccCallingCardNumber", "");
		m_sPrefix = m_sharedPreferences.getString("SIPoutboundPrefix", "");
		String prefixLength = m_sharedPreferences.getString("SIPoutboundPrefixLength", "0");

		m_iPrefixMinLength = Integer.parseInt(prefixLength);
		mSIPdebug = m_sharedPreferences.getBoolean("sipDebug", false);
		parseRingtoneIncomingCall();
	}

	/**
	 * Rebuilds the account from scratch: the old config and account are deleted and new ones
	 * created from the cached fields and current preferences, then buddies are re-added; it needs
	 * a started endpoint, so init calls it after libStart.
	 */
	private void readSettings()	throws Exception
	{
		if (mAcCfg != null)
		{
			// Make sure that the account config is deleted
			mAcCfg.delete();
		}

		int idx = m_sIP.indexOf(":");
		
		if (idx > 0)
		{
			m_sDomain = m_sIP.substring(0, idx);
		}
		else 
		{
			m_sDomain = m_sIP;
		}
		
		// Configure an AccountConfig		
		mAcCfg = new NVSIPAccountConfig();
		mAcCfg.setIdUri("sip:" + m_sExt + "@" + m_sDomain);
		mAcCfg.getRegConfig().setRegistrarUri("sip:" + m_sIP); 
	
		// Without a password no credential is added, so the account registers unauthenticated.
		if (!m_sPassw.isEmpty())
		{
			AuthCredInfo cred = new AuthCredInfo("digest",  m_sRealm, m_sExt, pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD.swigValue(), m_sPassw);
			/** For IMS (VoLTE) */
			boolean imsUse = m_sharedPreferences.getBoolean("useIMS", false);
			if (imsUse)
			{
				// For IMS the data type is the bitwise OR of plain password and AKA, so both kinds
				// of challenge can be answered with the one credential.
				cred.setDataType(pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD.swigValue() | pjsip_cred_data_type.PJSIP_CRED_DATA_EXT_AKA.swigValue());
			}
			mAcCfg.getSipConfig().getAuthCreds().add(cred);
		}

		String outboundProxy = m_sharedPreferences.getString("SIPOutboundProxy", "");
		if (!outboundProxy.isEmpty())
		{
			StringVector proxies = new StringVector();
			// The ";lr" parameter marks the outbound proxy as a loose router in the route set.
			proxies.add(outboundProxy + ";lr");
			mAcCfg.getSipConfig().setProxies(proxies);
		}
		
		
		// Set transport
		String sipTransport = m_sharedPreferences.getString("SIPtransport", "auto");
		L.d("SIP", "SIP transport set to " + sipTransport);
		// A fixed transport is forced by appending "sip:<pbx>;transport=<value>" to the proxy
		// list, after any outbound proxy set above; "auto" leaves transport selection to the
		// stack.
		if (!sipTransport.equals("auto"))
		{
			mAcCfg.getSipConfig().getProxies().add("sip:" + m_sIP + ";transport=" + sipTransport);
		}

		// NAT Configuration
		boolean useICE = m_sharedPreferences.getBoolean("SIPuseICE", false);
		mAcCfg.getNatConfig().setIceEnabled(useICE);
		boolean useVideo = m_sharedPreferences.getBoolean("videoEnable", false);
		mVideoCount = useVideo ? 1 : 0;
		boolean videoDefault = m_sharedPreferences.getBoolean("videoDefault", false);
		mVibrateOnIncomingCall = m_sharedPreferences.getBoolean("incomingCallVibrate", true);
		mAcCfg.getVideoConfig().setAutoTransmitOutgoing(videoDefault);
		mAcCfg.getVideoConfig().setAutoShowIncoming(videoDefault);
		String sipStunServer = m_sharedPreferences.getString("SIPSTUNServer", "");
		// STUN is only switched on for the account when a server is configured; the server list
		// itself is put into the UaConfig by init.
		mAcCfg.getNatConfig().setSipStunUse(sipStunServer.isEmpty() ? pjsua_stun_use.PJSUA_STUN_USE_DISABLED : pjsua_stun_use.PJSUA_STUN_USE_DEFAULT);

		// TURN configuration
		boolean useTURN = m_sharedPreferences.getBoolean("useTURN", false);
		mAcCfg.getNatConfig().setTurnEnabled(useTURN);
		mAcCfg.getNatConfig().setTurnServer(m_sharedPreferences.getString("SIPTURNServer", ""));
		boolean turnOverTCP = m_sharedPreferences.getBoolean("SIPTURNoverTCP", false);
		mAcCfg.getNatConfig().setTurnConnType(turnOverTCP ? pj_turn_tp_type.PJ_TURN_TP_TCP : pj_turn_tp_type.PJ_TURN_TP_UDP);
		String turnUser = m_sharedPreferences.getString("SIPTURNusername", "");
		if (!turnUser.isEmpty())
		{
			mAcCfg.getNatConfig().setTurnUserName(turnUser);
		}
		String turnPassword = m_sharedPreferences.getString("SIPTURNpassword", "");
		if (!turnPassword.isEmpty())
		{
			mAcCfg.getNatConfig().setTurnPassword(turnPassword);
		}
		boolean publishEnable = m_sharedPreferences.getBoolean("usePUBLISH", false);
		mAcCfg.getPresConfig().setPublishEnabled(publishEnable);
		L.d("MCALL", "Publish enabled " + m_sharedPreferences.getBoolean("usePUBLISH", false));

		/* Use 100rel (PRACK) if configured */
		boolean use100rel = m_sharedPreferences.getBoolean("use100rel", false);
		// PRACK is offered as optional when enabled, never required.
		mAcCfg.getCallConfig().setPrackUse(use100rel ? pjsua_100rel_use.PJSUA_100REL_OPTIONAL :
				pjsua_100rel_use.PJSUA_100REL_NOT_USED);

		// Create the account
		if (mSIPAcc != null)
		{
			mSIPAcc.delete();
		}
		mSIPAcc = new NVSIPAccount(mAcCfg, this);
		mSIPAcc.create(mAcCfg);
		String[] sipExtensions = NApplication.getContactList().getSIPExtensions();
		if (sipExtensions != null && sipExtensions.length > 0)
		{
			for (String buddy : sipExtensions)
			{
				String buddyURI = "sip:"+buddy+"@"+m_sIP;
				BuddyConfig bCfg = new BuddyConfig();
				bCfg.setUri(buddyURI);
				bCfg.setSubscribe(true);
				mSIPAcc.addBuddy(bCfg);
			}
		}
		else
		{
			L.d("SIP", "No buddy configured");
		}
	}

	/**
	 * Keeps terminate from tearing down the account and library a second time.
	 */
	private boolean mCleanupDone = false;

	/** Whether the SIP stack is initialized and available
	 * */
	private boolean m_bSIPavailable = false;

	/**
	 * Only a real change of availability is stored and announced with a toast; repeated calls with
	 * the same value return early.
	 */
	private void setReady(boolean ready)
	{
		L.d("SIP", "SIP service ready " + ready);
		if (ready == m_bSIPavailable)
		{
			return;
		}
		m_bSIPavailable = ready;
		if (m_bSIPavailable)
		{
			displayMsg(R.string.sip_enabled);
		}
		else
		{
			displayMsg(R.string.sip_disabled);
		}
	}
	
	/**
	 * Speaker is switched off before answering with 200 OK; notifyIncomingCall also calls this to
	 * auto-accept PTT calls after sending 180.
	 */
	public void answerCall()
	{
		setSpeakerMode(false);
		CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try 
        {
        	mCurrentCall.answer(prm);
        } 
        catch (Exception e) 
        {
        	L.e(e);
		}
	}
	
	/**
	 * Hangs up with 603 Decline; a call still in CALLING state has had no provisional response, so
	 * its CANCEL is held back by the stack and the UI is told the call ended right away while
	 * ringback and vibration stop.
	 */
	public void hangupCall()
	{
		if (m_bDTMFReady) 
		{
			m_bDTMFReady = false;
		}
		try
		{
			if (mCurrentCall != null && mCurrentCall.isActive())
			{
				CallInfo info = mCurrentCall.getInfo();
		    	if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING)
		    	{
		    		L.d("SIP", "No provisional reponse so cancel will be delayed");
		    		stopRingVibrate();
		    		if (mCallObserver != null)
		    		{
		    			mCallObserver.onCallStateChanged(new NVCallObserver.NVCallState(NVCallObserver.NVCallState.State.CALL_TERMINATED));
		    		}
		    	}
				CallOpParam prm = new CallOpParam();
				prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
				mCurrentCall.hangup(prm);
			}
		}
		catch (Exception e)
		{
			L.e(e);
		}
	}
	
	public boolean isSIPAvailable()
	{
		return m_bSIPavailable;
	}
	
	public boolean isRegistered()
	{
		return mRegisterStatus == RegisterStatus.REGISTER_ST_REGISTERED;
	}
	
	/**
	 * Adds the outbound prefix only when a minimum length is set and reached: prefix "0" with
	 * minimum 5 turns "12345" into "012345" but leaves "123" unchanged.
	 */
	public void dialNumber(String dialString)
	{
		String uri = null;
		if (m_iPrefixMinLength > 0 && dialString.length() >= m_iPrefixMinLength)
		{
			dialString = m_sPrefix + dialString;
		}
		// With a calling card the card number is called instead and the dialed number is kept, so
		// notifyCallState can send it as DTMF once the call is confirmed.
		if (!m_sCallingCard.isEmpty())
		{
			uri = "sip:" + m_sCallingCard + "@" + m_sDomain;
			m_sCallingCardNumberDialed = dialString;
		}
		else
		{
			uri = "sip:" + dialString +"@"+m_sDomain;
		}
		L.i("SIP", "Dial: " + dialString + " calling card: " + m_sCallingCard + " uri: " + uri);
		callUri(uri);
	}
	
	/**
	 * Rejects strings that pjsua2 does not accept as SIP URIs; mCurrentCall is replaced only after
	 * makeCall succeeds, and a failed call object is deleted.
	 */
	private void callUri(String uri)
	{
		if (endp.utilVerifySipUri(uri) != pj_constants_.PJ_SUCCESS.swigValue()) 
		{
			L.e("SIP", uri + " is not a valid sip URI");
			return;
		}
		NVSIPCall call = new NVSIPCall(mSIPAcc, -1, this);
        CallOpParam prm = new CallOpParam(true);
        prm.getOpt().setVideoCount(mVideoCount);
        
        try 
        {
			call.makeCall(uri, prm);
			mCurrentCall = call;
			// Presence moves to "on phone" only from ONLINE, so a user set to away or busy keeps
			// that status.
			if (mPresenceStatus == NVPresenceStatus.NV_STATUS_ONLINE)
			{
				setPresenceStatus(NVPresenceStatus.NV_STATUS_ON_PHONE);
			}
		} 
        catch (Exception e) 
        {
        	call.delete();
        	L.e(e);
		}
	}
	
	/**
	 * Opens the PTT screen first, then places one call per URI, each carrying the auto-answer
	 * header; mCurrentCall ends up as the last call placed, and a failure deletes only the call
	 * that failed, leaving earlier ones in place.
	 */
	public void startPTT(String[] uris)
	{
		mIncomingPTTCall = false;
		Intent intent = new Intent(this, PTTActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		String uri = "sip:unknown";
		NVSIPCall call = null;
		CallOpParam prm = new CallOpParam(true);
		prm.getOpt().setVideoCount(0);

		SipHeaderVector hv = new SipHeaderVector();
		SipHeader sh = new SipHeader();
		sh.setHName(NV_PTT_HEADER);
		sh.setHValue(NV_PTT_HEADER_VAL);
		hv.add(sh);
		SipTxOption txOption = new SipTxOption();
		txOption.setHeaders(hv);
		prm.setTxOption(txOption);

		try
		{
			for (String urid : uris)
			{
				uri = "sip:" + urid;
				L.d("SIP", "Init PTT call to " + uri);
				call = new NVSIPCall(mSIPAcc, -1, this);
				call.makeCall(uri, prm);
				mCurrentCall = call;
			}
		}
		catch (Exception e)
		{
			call.delete();
			L.e("SIP", "Error starting PTT call to " + uri);
			L.e(e);
		}
	}

	/**
	 * Posting to the main-thread handler lets stack callbacks on other threads show a toast;
	 * nothing is shown unless SIP debug is on.
	 */
	private void displayMsg(final int resID)
	{
		if (mSIPdebug)
		{
			mHandler.post(() -> Toast.makeText(NApplication.CONTEXT, resID, Toast.LENGTH_LONG).show());
		}
	}
	
	private void displayMsg(final String msg)
	{
		if (mSIPdebug)
		{
			mHandler.post(() -> Toast.makeText(NApplication.CONTEXT, msg, Toast.LENGTH_LONG).show());
		}
	}

	
	/**
	 * Runs on the main thread after notifyCallState posts it. It resets UI and presence, then
	 * handles the transfer pair: if the ending call is the consult call, it is deleted and an
	 * untransferred original still active is taken off hold. If the ending call is the current
	 * one, it is deleted, a pending replacement is applied, and a consult call still active
	 * becomes the current call.
	 */
	private void callEnded(NVSIPCall call)
	{
		displayMsg(R.string.sip_call_end);
		if (m_bDTMFReady)
		{
			m_bDTMFReady = false;
		}
		
		m_Vibrator.cancel();
		hideOverlay();

		if (mCallObserver != null)
		{
			mCallState = new NVCallObserver.NVCallState(NVCallObserver.NVCallState.State.CALL_TERMINATED);
			mCallObserver.onCallStateChanged(mCallState);
		}

		if (mPresenceStatus == NVPresenceStatus.NV_STATUS_ON_PHONE)
		{
			setPresenceStatus(NVPresenceStatus.NV_STATUS_ONLINE);
		}

		// Call began transfer and hung up
		if (mTransferReplaces == call)
		{
			boolean transfered = mTransferReplaces.isTransfered();
			mTransferReplaces.delete();
			mTransferReplaces = null;
			if (!transfered)
			{
				if (mCurrentCall != null && mCurrentCall.isActive())
				{
					recoverCall();
				}
			}
		}
		if (mCurrentCall == call)
		{
			mCurrentCall.delete();
			mCurrentCall = null;
			if (mCallToReplace >= 0)
			{
				performCallReplacement();
			}
			if (mTransferReplaces != null && mTransferReplaces.isActive())
			{
				mCurrentCall = mTransferReplaces;
				mTransferReplaces = null;
				recoverCall();
			}
		}
	}


	/**
	 * Takes mCurrentCall off hold and reports it connected; if its info cannot be read the state
	 * is still sent, only without a remote URI.
	 */
	private void recoverCall()
	{
		unHoldCall();
		mCallState = new NVCallObserver.NVCallState(NVCallObserver.NVCallState.State.CALL_CONNECTED);
		try
		{
			mCallState.remoteURI = mCurrentCall.getInfo().getRemoteUri();
		}
		catch (Exception e)
		{
			L.e("SIP", "Could not get information for the first call");
			L.e(e);
		}
		if (mCallObserver != null)
		{
			mCallObserver.onCallStateChanged(mCallState);
		}
	}

	/**
	 * Only re-registers while "useSIP" is on; failures are logged and registration state is left
	 * to the next notifyRegState.
	 */
	public void reRegister()
	{
		L.d("SIP", "SIP client will now register again");
		boolean lbUseSIP = NApplication.getApplicationSharedPreferences().getBoolean("useSIP", false);
		if (lbUseSIP)
		{
			try
			{
				mSIPAcc.setRegistration(true);
			}
			catch (Exception e)
			{
				L.e(e);
			}
		}
	}

	/**
	 * Does nothing unless currently registered; otherwise it sends an unregister and cancels every
	 * notification this service posted.
	 */
	public void unRegister()
	{
		if (mRegisterStatus == RegisterStatus.REGISTER_ST_REGISTERED)
		{
			L.d("SIP", "SIP client will unregister");
			try
			{
				mSIPAcc.setRegistration(false);
			}
			catch (Exception e)
			{
				L.e("SIP", "Error unregistering from SIP server");
				L.e(e);
			}
			// we lose SIP registration for now, so all messages notifications should be cancelled
			cancelAllMessaging();
		}
	}

	/**
	 * Starting from UNKNOWN means the first registration result always counts as a change in
	 * setRegisterStatus.
	 */
	private enum RegisterStatus
	{
		REGISTER_ST_UNKNOWN,
		REGISTER_ST_NOT_REGISTERED,
		REGISTER_ST_REGISTERED
	}

	/** Unigues enumerated type to keep registration state
	 * 
	 */
	private RegisterStatus mRegisterStatus = RegisterStatus.REGISTER_ST_UNKNOWN;
	
	/**
	 * Ignores repeated states. Becoming registered shows the green call icon in the foreground
	 * notification and publishes ONLINE presence; any other state shows the hang-up icon, with the
	 * reason appended as ": <reason>" when one is given.
	 */
	private void setRegisterStatus(RegisterStatus status, String errMessage)
	{
		if (status == mRegisterStatus)
		{
			return;
		}
		mRegisterStatus = status;
		L.d("SIP", "Register status changed: " + mRegisterStatus);
		
		if (mRegisterStatus == RegisterStatus.REGISTER_ST_REGISTERED)
		{
			setWakeLockNoty(getString(R.string.mobicall_sip), getString(R.string.sip_registered), at.newvoice.mobicall.R.drawable.callbutton);
			displayMsg(R.string.sip_register_ok);
			setPresenceStatus(NVPresenceStatus.NV_STATUS_ONLINE);
		}
		else
		{
			String noty = getString(R.string.sip_unregistered);
			if (errMessage != null)
			{
				noty += (": " + errMessage);
			}
			setWakeLockNoty(getString(R.string.mobicall_sip), noty, at.newvoice.mobicall.R.drawable.callhangup);
		}
	}

	/**
	 * @return SIP phone extension
	 */
	public String getExtension()
	{
		return m_sExt;
	}
	
	/**
	 * The "SIPdtmf" preference picks the method: "rfc2833" sends in-band RTP events, "sipinfo"
	 * sends one INFO request whose body for "123" is "Signal=123" plus a Duration line; any other
	 * value sends nothing.
	 */
	public void sendDTMFString(String dialNumber)
	{
		// send digits via DTMF
		try
		{
			String dtmfMode = NApplication.getApplicationSharedPreferences().getString("SIPdtmf", "rfc2833");
			if (dtmfMode.equals("rfc2833"))
			{
				mCurrentCall.dialDtmf(dialNumber);
			}
			else if (dtmfMode.equals("sipinfo"))
			{
				CallSendRequestParam sendRequestParam = new CallSendRequestParam();
		        sendRequestParam.setMethod("INFO");
		        SipTxOption opt = new SipTxOption();
		        opt.setContentType(" application/dtmf-relay");
		        opt.setMsgBody("Signal="+dialNumber+"\nDuration=160");
		        sendRequestParam.setTxOption(opt);
				mCurrentCall.sendRequest(sendRequestParam);
			}
		}
		catch (Exception e)
		{
			L.e(e);
		}
	}

	/**
	 * Preference key for the incoming ringtone; also a case label in onSharedPreferenceChanged,
	 * hence a constant.
	 */
	private static final String INCOMING_CALL_RINGTONE_SETTING = "ring_incoming_call";
	/**
	 * Ringtone volume adjustment
	 */
	private int m_iRingLoudness = 1;
	/**
	 * Music stream volume saved when ringing starts, -1 while not ringing; stopRingVibrate uses it
	 * to put a raised zero volume back to zero.
	 */
	private int mPreviousVolume = -1;
	private Uri mRingToneIncomingCall = null;

	// The Audio manger for dealing with Speaker, ringer etc.
	private AudioManager mAudioManager = null;

	/**
	 * Object responsible for rumbling the phone on the arrival of a call. Set
	 * in onStartCommand()
	 */
	private Vibrator m_Vibrator;
	/**
	 * A flag to check if a DTMF string is being dialled after calling SIP to an IVR number
	 **/
	private boolean m_bDTMFReady = false;

	/**
	 * Number dialed through the calling card, sent as DTMF once the call is connected
	 */
	private String m_sCallingCardNumberDialed;

	/**
	 * Optional calling card number
	 */
	private String m_sCallingCard = "";
	
	/**
	 * Prefix and minimum dial length from preferences; a minimum of zero or less turns prefixing
	 * off in dialNumber.
	 */
	private String m_sPrefix = null;
	private int m_iPrefixMinLength = -1;
	
	/**
	 * SIP PBX IP address
	 */
	private String m_sIP;

	/**
	 * Host part of m_sIP without the port, used for the identity URI and dialed URIs.
	 */
	private String m_sDomain;

	/**
	 * SIP extension number
	 */
	private String m_sExt;

	/**
	 * SIP extension password
	 */
	private String m_sPassw;
	
	/**
	 * SIP authentication realm
	 */
	private String m_sRealm;
	
	/**
	 * Loaded lazily by loadChatHistory and shared by every conversation.
	 */
	private ChatHistory m_ChatHistory = null;
	
	private MessageActivity  myMessagesActivity = null;
	/**
	 * Peer of the conversation in "<sip:...>" form, set by the first incoming message or by
	 * setURIToMessage; outgoing lines are stored under it.
	 */
	private String m_sLastFrom = null;
	/**
	 * Increased before each message notification, so every message gets its own notification id
	 * starting at 1.
	 */
	private int	m_NotyId = 0;
	
	private NotificationManager m_notificationManager = null;

	/**
	 * Loads the saved history once; when nothing was saved a fresh empty history is used, and
	 * later calls return at once.
	 */
	public void loadChatHistory()
	{
		if (m_ChatHistory == null)
		{
			// initialize chat history
			m_ChatHistory = (ChatHistory)FileHandler.loadData(ChatHistory.CHAT_FILE_NAME);
			if (m_ChatHistory == null)
			{
				m_ChatHistory = new ChatHistory();
			}
		}
	}
	
	/**
	 * Stores an incoming message and decides how to show it. The sender is reduced to its
	 * "<sip:...>" part, so "\"Reception\" <sip:201@pbx>" becomes "<sip:201@pbx>". The first
	 * message sets the conversation peer; later messages from another sender count as a new
	 * conversation without changing the peer. A notification is raised when no message screen is
	 * set, it is in the background, or the sender differs; otherwise the open screen is refreshed.
	 */
	public void parseMessage(String from, String msgBody, String contentType)
	{
		String msgBodyParsed = msgBody.trim();
		InstantMessageLine l = null;
		boolean newConversation = false;
		if (m_sLastFrom == null)
		{
			m_sLastFrom = removeDisplayName(from);
		}
		else
		{
			newConversation = !(m_sLastFrom.equals(removeDisplayName(from)));
		}
		l = new InstantMessageLine(null, removeDisplayName(from), msgBodyParsed, contentType, true);
		loadChatHistory();
		m_ChatHistory.addLine(l);
		if ((myMessagesActivity == null) || (myMessagesActivity.isInBackground()) || (newConversation))
		{
			String content = msgBodyParsed;
			// HTML is converted to plain text only for the notification; the history keeps the raw
			// body.
			if (contentType.equalsIgnoreCase("text/html"))
			{
				content = Html.fromHtml(msgBodyParsed).toString();
			}
			createNotification(from, content);
		}
		else
		{
			myMessagesActivity.refresh();
		}
	}
	
	/**
	 * The title uses the quoted display name from the URI, blank if there is none, and tapping
	 * opens the message screen for that URI.
	 */
	private void createNotification(String remoteURI, String content)
	{
		String sender = getDisplayNameFromUri(remoteURI);
		Intent noteintent = MessageActivity.createMessageActivityIntent(remoteURI);

        PendingIntent launchIntent = PendingIntent.getActivity(NApplication.CONTEXT.getApplicationContext(), 0, noteintent, 
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        Notification n = NotificationUtils.createMessageNotification(at.newvoice.mobicall.R.drawable.remark, 
			getString(R.string.mobicall_from) + " " + sender,
			content, 
			System.currentTimeMillis(), 
			launchIntent, 
			NApplication.CONTEXT.getApplicationContext(),
			new long[]{100, 100, 100, 100},
			SIP_NOTIFICATION_CHANNEL_ID);

		m_notificationManager.notify(++m_NotyId,n);
    }
	
	public void cancelAllMessaging() 
	{
		m_notificationManager.cancelAll();
	}

	/**
	 * Checks whether the user is typing a message
	 * @param isTyping true of false depending on what the user is doing
	 */
	public void isTyping(boolean isTyping)
	{
		SendTypingIndicationParam typingParam = new SendTypingIndicationParam();
		typingParam.setIsTyping(isTyping);
		try 
		{
			mRemoteBuddy.sendTypingIndication(typingParam);
		} 
		catch (Exception e) 
		{
			L.e("MCALL", "Could not send typing indication");
			L.e(e);
		}
	}

	/**
	 * Sends a text message
	 * @param msgString
	 */
	public void sendMessage(String msgString)
	{
		SendInstantMessageParam p = new SendInstantMessageParam();
		p.setContent(msgString);
		try 
		{
			if (mRemoteBuddy != null && mRemoteBuddy.isValid())
			{
				mRemoteBuddy.sendInstantMessage(p);
				L.d("SIP", "Sent " + msgString);
			}
		} 
		catch (Exception e) 
		{
			L.e("SIP", "Error sending message " + msgString);
			L.e(e);
		}
		InstantMessageLine l = new InstantMessageLine(null, m_sLastFrom, msgString, "text/plain", false);
		m_ChatHistory.addLine(l);
		myMessagesActivity.refresh();
	}
	
	public void setMessageActivity(MessageActivity messageActivity)
	{
		myMessagesActivity = messageActivity;
	}
	
	/**
	 * Loads the history on first use and returns the single shared history object.
	 */
	public ChatHistory getMessageHistory(String remoteURI)
	{
		loadChatHistory();
		return m_ChatHistory;
	}
	
	/**
	 * Sets the SIP URI where future operations (mostly messaging) will take place
	 * @param remoteURI
	 */
	public void setURIToMessage(String remoteURI)
	{
		m_sLastFrom = removeDisplayName(remoteURI);
		BuddyConfig callee = new BuddyConfig();
		callee.setUri(remoteURI);
		callee.setSubscribe(true);
		if (mRemoteBuddy != null)
		{
			mRemoteBuddy.delete();
		}
		mRemoteBuddy = new NVBuddy(callee, this);
		try
		{
			mRemoteBuddy.create(mSIPAcc, callee);
		}
		catch (Exception e)
		{
			mRemoteBuddy.delete();
			mRemoteBuddy = null;
			L.e("SIP", "Could not create Remote buddy");
			L.e(e);
		}
	}

	// If attended transfer, we have a temp call, which hasn't been affected by the transfer itself,
	// but we need it to replace the hold current one
	public void callTransfer(String transferDestination)
	{
		String transferURI = "sip:"+ transferDestination +"@"+m_sIP;
		CallOpParam prm = new CallOpParam(true);
		try
		{
			if (mTransferReplaces != null)
			{
				L.d("SIP", "Call transfer replaces: " + mTransferReplaces.getInfo().getRemoteUri() + " with current call " +
					mCurrentCall.getInfo().getRemoteUri());
				try
				{
					mTransferReplaces.setHold(prm);
				}
				catch (Exception e)
				{
					L.e("SIP", "Error performing call replacement");
					L.e(e);
				}
				mTransferReplaces.xferReplaces(mCurrentCall, prm);
			}
			else
			{
				mCurrentCall.xfer(transferURI, prm);
			}
		}
		catch (Exception e)
		{
			L.e("MCALL", "Error transfering call to " + transferDestination);
			L.e(e);
		}
	}

	/**
	 * Ends the consult call with 410 Gone; callEnded then sees it was not transferred and takes
	 * the original call off hold.
	 */
	private void cancelCallTransferAttended()
	{
		try
		{
			L.d("SIP", "Cancelling attended call transfer, hangup second call");
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_GONE);
			mTransferReplaces.hangup(prm);
		}
		catch (Exception e)
		{
			L.e("SIP", "Could not hangup second call");
			L.e(e);
		}
	}

	/**
	 * Works as a toggle: while a consult call is active, calling this again cancels it. Otherwise
	 * the current call is held and a consult call placed, stored in mTransferReplaces only if
	 * makeCall succeeds.
	 */
	public void callTransferAttended(String transferDestination)
	{
		if (mTransferReplaces != null && mTransferReplaces.isActive())
		{
			cancelCallTransferAttended();
			return;
		}
		holdCall();
		NVSIPCall temp = new NVSIPCall(mSIPAcc, -1, this);
		String transferURI = "sip:"+ transferDestination +"@"+m_sIP;
		CallOpParam prm = new CallOpParam(true);
		L.d("SIP", "Initiate attended call transfer to " + transferURI);
		try
		{
			temp.makeCall(transferURI, prm);
			mTransferReplaces = temp;
		}
		catch (Exception e)
		{
			L.e(e);
			temp.delete();
			mTransferReplaces = null;
		}
	}
	
	/**
	 * Sends a hold re-INVITE on the current call; failures are printed and the call state is
	 * unchanged.
	 */
	public void holdCall()
	{
		CallOpParam prm = new CallOpParam(true);
		try
		{
			mCurrentCall.setHold(prm);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The re-INVITE carries the UNHOLD flag and the current video count, so video is offered again
	 * when enabled.
	 */
	public void unHoldCall()
	{
		CallOpParam prm = new CallOpParam(true);
        prm.getOpt().setVideoCount(mVideoCount);
        prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
		try
		{
			mCurrentCall.reinvite(prm);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the status notification and keeps the service in the foreground with it; tapping it
	 * opens the dialer.
	 */
	public void setWakeLockNoty(String noty_title, String noty_text, int icon_ID)
	{
		m_notificationManager.cancel(NOTIFICATION_ID);
		PendingIntent pintent = PendingIntent.getActivity(this, 
			0, 
			new Intent(Intent.ACTION_DIAL), 
			PendingIntent.FLAG_IMMUTABLE);
		Notification noty = NotificationUtils.notificationLatestEventInfo(
			icon_ID, 
			noty_title,
			noty_text, 
			System.currentTimeMillis(), 
			pintent,
			this, SIP_NOTIFICATION_CHANNEL_ID);
		startForeground(NOTIFICATION_ID, noty);  // Register the service in the foreground
	}

	/**
	 * Whether the account's registration is active decides between a registration and an
	 * unregistration result, and the status class decides success: 200 gives 200/100 = 2, success,
	 * while 401 gives 4, failure with the reason shown. A successful unregistration therefore also
	 * ends in NOT_REGISTERED; if the account info cannot be read, nothing changes.
	 */
	@Override
	public void notifyRegState(pjsip_status_code code, String reason, int expiration) 
	{
		String msg_str = "";
		RegisterStatus status = null;
		try
		{
			if (mSIPAcc.getInfo().getRegIsActive()) 
			{
				 msg_str += "Registration";
				 status = RegisterStatus.REGISTER_ST_REGISTERED;
			}
			else 
			{
				msg_str += "Unregistration";
				status = RegisterStatus.REGISTER_ST_NOT_REGISTERED;
			}
		}
		catch (Exception e)
		{
			L.e(e);
			return;
		}
		if (code.swigValue()/100 == 2) 
		{
			msg_str += " successful";
			setRegisterStatus(status, null);
		} 
		else 
		{
			msg_str += " failed: " + reason;
			setRegisterStatus(RegisterStatus.REGISTER_ST_NOT_REGISTERED, reason);
		}
		L.d("MCALL", msg_str);
	}

	/**
	 * Replies 180 Ringing, makes the call current even if another call exists, and starts
	 * vibration and the ringtone. A PTT call opens the PTT screen and is answered at once,
	 * skipping the dialer and observer update. Other calls bring up the dialer and report RINGING
	 * with the caller's URI and extension.
	 */
	@Override
	public void notifyIncomingCall(NVSIPCall call) 
	{
		if (mPresenceStatus == NVPresenceStatus.NV_STATUS_ONLINE)
		{
			setPresenceStatus(NVPresenceStatus.NV_STATUS_ON_PHONE);
		}
		try
		{
			CallInfo info = call.getInfo();
			CallOpParam prm = new CallOpParam();
	        prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
	        if (mVibrateOnIncomingCall)
	        {
	        	// Repeat index 0 makes the vibration pattern loop until stopRingVibrate or
	        	// callEnded cancels it.
	        	m_Vibrator.vibrate(new long[] {0, 500, 10},0);
	        }
			try
			{
				call.answer(prm);
				mCurrentCall = call;
				/* Play ringtone  */
				startRing(mRingToneIncomingCall); 
				if (call.isPTTCall())
				{
					mIncomingPTTCall = true;
					Intent intent = new Intent(this, PTTActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					answerCall();  // Accept call immediately
					return;
				}
				
				Intent intentDial = new Intent(Intent.ACTION_DIAL);
				intentDial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentDial);
				
				mCallState = new NVCallObserver.NVCallState(NVCallObserver.NVCallState.State.CALL_RINGING);
				mCallState.remoteURI = info.getRemoteUri();
				mCallState.remoteContact = getContact(mCallState.remoteURI);
				if (mCallObserver != null)
				{
					mCallObserver.onCallStateChanged(mCallState);
				}
				
			} 
			catch (Exception e)
			{
				L.e(e);
			}
		} 
		catch (Exception e2)
		{
			L.e(e2);
		}
	}

	/**
	 * Loops the locale's ringback tone to the local playback device until stopRingVibrate stops it
	 * on connect or disconnect.
	 */
	private void startRingBackTone()
	{
		try 
		{
			mToneGenerator.play(mToneConfig.getRingbackTone(), true);
			mToneGenerator.startTransmit(endp.audDevManager().getPlaybackDevMedia());
		} 
		catch (Exception e) 
		{
			L.e("SIP", "Could not start playing ringback tone");
			e.printStackTrace();
		}
	}

	/**
	 * Plays the busy tone to the local speaker and schedules its stop 2000 ms later on the main
	 * looper.
	 */
	private void playBusyTone()
	{
		try
		{
			mToneGenerator.play(mToneConfig.getBusyTone(), true);
			mToneGenerator.startTransmit(endp.audDevManager().getPlaybackDevMedia());
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() ->
			{
				try
				{
					mToneGenerator.stop();
					mToneGenerator.stopTransmit(endp.audDevManager().getPlaybackDevMedia());
				}
				catch (Exception e)
				{
					L.e("SIP", "Could not stop playing busy tone");
					L.e(e);
				}
			}, 2000);
		}
		catch (Exception e)
		{
			L.e("SIP", "Could not start playing busy tone");
			L.e(e);
		}
	}

	/**
	 * This method is responsible for starting the phones ringing (if the
	 * preferences say so)
	 * 
	 * @param ringToneToPlayMobilicallIncoming
	 * The ringtone to be played
	 */
	private void startRing(Uri ringToneToPlayMobilicallIncoming) 
	{
		if (mRingTonePlayer != null)
		{
			mRingTonePlayer.release();
		}
		mRingTonePlayer = MediaPlayer.create(this, ringToneToPlayMobilicallIncoming);
		if (mRingTonePlayer == null)
		{
			return;
		}

        mPreviousVolume  = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		/* if the phone's volume is set to 0 but the app setting is > 1 then set the volume from the app preference */
        if (mPreviousVolume == 0 && m_iRingLoudness > 1) 
        {
			int maxStreamVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int convertedVolume = Math.round( (m_iRingLoudness / 100.0F) * maxStreamVolume);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, convertedVolume, AudioManager.FLAG_PLAY_SOUND);
		}

		mRingTonePlayer.setLooping(true);
		mRingTonePlayer.start();
	}
	
	/**
	 * Stops ringback, the ringtone player (only while it is playing) and vibration, and returns
	 * the music stream to zero if startRing raised it; resetting mPreviousVolume to -1 keeps a
	 * second call from muting again.
	 */
	private void stopRingVibrate()
	{
		if (mToneGenerator != null) 
		{
			if (mToneGenerator.isBusy())
			{
				try 
				{
					mToneGenerator.stop();
					mToneGenerator.stopTransmit(endp.audDevManager().getPlaybackDevMedia());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		if (mRingTonePlayer != null && mRingTonePlayer.isPlaying()) {
			mRingTonePlayer.stop();
			mRingTonePlayer.reset();
			mRingTonePlayer.release();
			mRingTonePlayer = null;
		}
        if (mPreviousVolume == 0 && m_iRingLoudness > 1) 
        {
        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
		}
		mPreviousVolume = -1;
		m_Vibrator.cancel();
	}

	/**
	 * Maps invite states onto UI actions. On disconnect, audio side effects stop and an outgoing
	 * call that ended without a 2xx, such as 486, plays the busy tone; callEnded is posted so the
	 * call object is handled on the main thread after this callback returns. On confirm, ringing
	 * stops, CONNECTED is reported with the remote contact, and a calling-card call sends the
	 * stored number as DTMF.
	 */
	@Override
	public void notifyCallState(NVSIPCall call) 
	{
		CallInfo ci;
		try 
		{
			ci = call.getInfo();
		} 
		catch (Exception e) 
		{
			L.e("SIP", "Error getting call info: " + e.getMessage());
			L.e(e);
			return;
		}
		if (ci != null)
		{
			pjsip_inv_state state = ci.getState();
			
			if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) 
			{
				setSpeakerMode(false);
				stopMOH();
				stopRingVibrate();

				if(ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC && ci.getLastStatusCode().swigValue()/100 != 2) 
				{
					playBusyTone();
				}
				mHandler.post(() -> callEnded(call));
			}
			else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) 
			{
				stopRingVibrate();
				mCallState = new NVCallObserver.NVCallState(NVCallObserver.NVCallState.State.CALL_CONNECTED);
				mCallState.remoteURI = ci.getRemoteContact();
				
				if (mCallObserver != null)
				{
					mCallObserver.onCallStateChanged(mCallState);
				}
				// With a calling card, send the dialed number of an outgoing call as DTMF
				if (!m_sCallingCard.isEmpty() && ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) 
				{
					sendDTMFString(m_sCallingCardNumberDialed);
				}
			}
			else if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) 
			{
				// Local ringback plays only for outgoing calls whose early response reason is
				// "Ringing"; other early responses play nothing.
				if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) 
				{
					if (ci.getLastReason().equals("Ringing")) 
					{
						startRingBackTone();
					}
				}
			}
		}
	}

	/**
	 * Media changes are acted on only while an observer is set. Video start is handled only once
	 * the current call has a video window, and switches to the speaker; hold and unhold update the
	 * observer and start or stop music on hold.
	 */
	@Override
	public void notifyCallMediaState(NVSIPCall call)
	{
		NVSIPCall.CallMediaStatus st = call.getMediaStatus();
		if (st == null) return;
		
		if (mCallObserver != null)
		{
			if (st == NVSIPCall.CallMediaStatus.CALL_MEDIA_VIDEO_START)
			{
				if (mCurrentCall.getVideoWindow() != null) // Make sure video window has already been reported
				{
					setSpeakerMode(true);
					mCallObserver.setupVideoSurface();
				}
			}
			else if (st == NVSIPCall.CallMediaStatus.CALL_MEDIA_VIDEO_STOP)
			{
				setSpeakerMode(false);
				mCallObserver.destroyVideoSurface();
			}
			else if (st == NVSIPCall.CallMediaStatus.CALL_MEDIA_ON_HOLD)
			{
				mCallObserver.onCallHoldChanged(true);
				startMOH();
			}
			else if (st == NVSIPCall.CallMediaStatus.CALL_MEDIA_UNHOLD)
			{
				mCallObserver.onCallHoldChanged(false);
				stopMOH();
			}
		}
	}

	@Override
	public void notifyBuddyState(NVBuddy buddy) 
	{
		try 
		{
			L.d("SIP", "Buddy state " + buddy.getStatusText());
		} 
		catch (Exception e) 
		{
			L.e(e);
		}
	}

	@Override
	public void notifyIncomingMessage(OnInstantMessageParam prm) 
	{
		parseMessage(prm.getFromUri(), prm.getMsgBody(), prm.getContentType());
	}
	
	/**
	 * Takes the text between the first "sip:" and the next "@": "\"Reception\" <sip:201@pbx>"
	 * gives "201"; without an "@" after "sip:" the result is empty.
	 */
	public String getContact(String remoteURI)
	{
		String contact = "";
		if ( remoteURI.length() > 4
				&& remoteURI.contains("sip:"))
		{
			int idx = remoteURI.indexOf("sip:");
			String middle = remoteURI.substring(idx+4);
			if (middle.contains("@"))
			{
				contact = middle.substring(0, middle.indexOf("@"));
			}
		}
		L.v("SIP", "getContact from URI: " + remoteURI + " Returns: " + contact );
		return contact;
	}
	
	/**
	 * Keeps everything from "<sip:" on, dropping a leading display name; callers must pass a URI
	 * that contains "<sip:".
	 */
	public String removeDisplayName(String remoteURI)
	{
		return remoteURI.substring(remoteURI.indexOf("<sip:"));
	}

	/**
	 * Prepares the call overlay, main-thread handler, preference listener and notification
	 * channel, then loads the native libraries; a load failure is only logged and the service
	 * keeps running.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		INSTANCE = this;

		mCallOverlayLayout = (LinearLayout) LayoutInflater.from(this).
			inflate(at.newvoice.mobicall.R.layout.call_overlay, null, false);
		LinearLayout innerLayout = (LinearLayout) mCallOverlayLayout.findViewById(at.newvoice.mobicall.R.id.inner_layout_call_overlay);
		mCallOverlaySummary = (TextView) mCallOverlayLayout.findViewById(at.newvoice.mobicall.R.id.tv_call_overlay_summary);
		mOverlayParams = new WindowManager.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.WRAP_CONTENT, 
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
			PixelFormat.TRANSLUCENT);
		// Top-left gravity makes x and y plain offsets from the screen corner, which the drag
		// handler changes.
		mOverlayParams.gravity = Gravity.TOP | Gravity.LEFT;
		mOverlayParams.x = 0;
		mOverlayParams.y = 0;
		mWinManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		innerLayout.setOnClickListener(view -> 
		{
			hideOverlay();
			Intent intentDial = new Intent(Intent.ACTION_DIAL);
			intentDial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentDial);
		});
		// Drag the overlay around, a short tap counts as a click
		innerLayout.setOnTouchListener(new View.OnTouchListener() 
		{
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY; 
			private long touchStart;

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
						initialX = mOverlayParams.x;
						initialY = mOverlayParams.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						touchStart = System.currentTimeMillis();
						return true;
					case MotionEvent.ACTION_UP:
						long currentTimeStamp = System.currentTimeMillis();
						if ((currentTimeStamp - touchStart) < 300) 
						{
							v.performClick();
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						mOverlayParams.x = initialX + (int) (event.getRawX() - initialTouchX);
						mOverlayParams.y = initialY + (int) (event.getRawY() - initialTouchY);
						mWinManager.updateViewLayout(mCallOverlayLayout, mOverlayParams);
						return true;
					default:
						return false;
				}
			}
		});

		mHandler = new Handler(getMainLooper());
		NApplication.getApplicationSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		m_notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, so the channel is created only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(SIP_NOTIFICATION_CHANNEL_ID,
				SIP_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setShowBadge(false);
			m_notificationManager.createNotificationChannel(channel);
		}
		L.d("SIP", "Will load libraries for arch " + System.getProperty("os.arch"));
		try
		{
			// Load those manually on android
			System.loadLibrary("openh264");
		}
		catch (UnsatisfiedLinkError e2)
		{
			L.e("SIP", "UnsatisfiedLinkError: " + e2.getMessage());
		}
		try
		{
			System.loadLibrary("webrtc");
			System.loadLibrary("pjsua2");
			L.d("SIP", "SIP library loaded");
	    }
		catch (UnsatisfiedLinkError e)
	    {
	    	L.w("SIP", "Could not properly load SIP library on this platform: " + e);
	    }
	}

	/**
	 * Builds the stack in a fixed order: a fresh endpoint, endpoint config, libInit, transports,
	 * libStart, then readSettings for the account, then tone generator and MOH player. Only when
	 * every step succeeds is the service marked ready; an exception anywhere is logged and leaves
	 * it unavailable.
	 */
	private void init()
	{
		L.d("SIP", "SIP service is starting");
		try
		{
			if (endp != null)
			{
				endp.delete();
			}
			
			endp = new Endpoint();
			endp.libCreate();

			EpConfig epConfig = new EpConfig();
			epConfig.getMedConfig().setEcOptions(PJMEDIA_ECHO_WEBRTC); 
			epConfig.getMedConfig().setEcTailLen(30);
			epConfig.getLogConfig().setLevel(4);
			epConfig.getLogConfig().setConsoleLevel(4);
			if (mLogWriter != null)
			{
				mLogWriter.delete();
			}
			LogConfig logConfig = epConfig.getLogConfig(); 
	        logConfig.setWriter(mLogWriter = new NVSIPLogWritter()); 
	        // Carriage return and newline decoration is cleared from pjsua2 log lines before they
	        // reach the log writer.
	        logConfig.setDecor(logConfig.getDecor() & 
	        		~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | 
	        		  pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue())); 

			getSettings();

			UaConfig ua_cfg = epConfig.getUaConfig();
			// The user agent string carries the pjsua2 library version.
			ua_cfg.setUserAgent("NVMobiCall SIP " + endp.libVersion().getFull());
			String stunServer = m_sharedPreferences.getString("SIPSTUNServer", "");
			if (!stunServer.isEmpty())
			{
				StringVector stun_servers = new StringVector();
				// Set the working STUN server as first in list
				stun_servers.add(stunServer);
				ua_cfg.setStunServer(stun_servers);
			}
			String nameserver = m_sharedPreferences.getString("SIPNameServer", "");
			if (!nameserver.isEmpty())
			{
				StringVector nameservers = new StringVector();
				nameservers.add(nameserver);
				ua_cfg.setNameserver(nameservers);
			}

			endp.libInit(epConfig);

			TransportConfig udpCfg = new TransportConfig();
			// UDP and TCP both listen on port 5060 using the same config; TLS on 5061 is optional,
			// and its failure is logged without stopping init.
			udpCfg.setPort(SIP_PORT);
			// create UDP and TCP transports
			endp.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, udpCfg);
			endp.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP,udpCfg);
			// create TLS transport
			try
			{
				TransportConfig tlsCfg = new TransportConfig();
				tlsCfg.setPort(5061);
				endp.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, tlsCfg);
			}
			catch (Exception e)
			{
				L.d("SIP", "TLS Transport creation error:");
				e.printStackTrace();
			}
			// Start the stack
			endp.libStart();
			// Update settings after init()
			readSettings();
			
			if (mToneGenerator != null)
			{
				mToneGenerator.delete();  // make sure it's deleted
			}
			mToneGenerator = new ToneGenerator();
			mToneGenerator.createToneGenerator();
			// Ringback and busy tones are chosen by the country of the device locale.
			mToneConfig = new NVToneConfigurator(getResources().getConfiguration().locale.getCountry());
			if (mMediaPlayer != null)
			{
				mMediaPlayer.delete();
				mMediaPlayer = null;
			}
			// The MOH player exists only when the file is present at init; otherwise holding plays
			// nothing.
			String mohAudio = checkMOHFiles();
			if (mohAudio != null)
			{
				mMediaPlayer = new AudioMediaPlayer();
				try
				{
					mMediaPlayer.createPlayer(mohAudio);
				}
				catch (Exception e)
				{
					mMediaPlayer.delete();
					mMediaPlayer = null;
					L.d("SIP", "Could not create MOH player:");
					L.e(e);
				}
			}
			setReady(true);
		}
		catch(Exception e)
		{
			L.d("SIP", "Error creating endpoint ");
			L.e(e);
		}

	}
	
	/**
	 * Fetches the vibrator and audio manager on every start and takes the voice-call volume as the
	 * baseline for volumeChanged; the stack is built only on the first start with "useSIP" on, and
	 * START_STICKY asks the system to restart the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		L.i("SIP", "Received start id " + startId + ": " + intent);
		// init vibrator 
		m_Vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mPrevVol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		if (endp == null)
		{
			boolean lbUseSIP = NApplication.getApplicationSharedPreferences().getBoolean("useSIP", false);
			if (lbUseSIP)
			{
				init();
			}
		}
		return START_STICKY;  // We want this service to continue running until it is explicitly
		// stopped, so return sticky.
	}

	/**
	 * Tone generator and MOH player are freed on every call, while the account and library are
	 * torn down only once and only if the stack became available. The endpoint is deleted and
	 * nulled even when libDestroy throws, and stopForeground(true) also removes the status
	 * notification.
	 */
	public void terminate()
	{
		if (mToneGenerator != null)
		{
			mToneGenerator.delete();
		}
		mToneGenerator = null;
		if (mMediaPlayer != null)
		{
			mMediaPlayer.delete();
		}
		mMediaPlayer = null;

		if (m_bSIPavailable && !mCleanupDone)
		{
			L.d("SIP", "SIP service is being destroyed");
			try
			{
				mSIPAcc.getInfo().setOnlineStatus(false);
			}
			catch (Exception e)
			{
				L.d("MCALL", "Error setting online status to false");
				L.e(e);
			}
			cancelAllMessaging();
			if (mSIPAcc != null)
			{
				mSIPAcc.delete();
			}
			try
			{
				endp.libDestroy();
			}
			catch (Exception e)
			{
				L.e("SIP", "Error destroying library");
				L.e(e);
			}
			// Force delete Endpoint here
			endp.delete();
			endp = null;
			L.d("SIP", "SIP service cleanup done");
			mCleanupDone = true;
		}
		stopForeground(true);
	}
	
	/**
	 * The preference listener is removed first, so edits during teardown no longer reconfigure the
	 * account.
	 */
	@Override
	public void onDestroy()
	{
		NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		terminate();
		if (m_notificationManager != null)
		{
			m_notificationManager.cancel(NOTIFICATION_ID);
		}
		super.onDestroy();
	}

	@Override
	public void notifyToastMessage(String msg)
	{
		displayMsg(msg);
	}

	/**
	 * Unregisters a registered account before rereading preferences. Missing PBX address or
	 * extension gives NOT_ENOUGH_INFO; a stack not yet available is built here from the new
	 * settings and gives INIT_DONE, so only ALREADY_INITIALIZED needs further patching by the
	 * caller.
	 */
	private InitCheck checkForInit() throws Exception
	{
		if (mRegisterStatus == RegisterStatus.REGISTER_ST_REGISTERED)
		{
			mSIPAcc.setRegistration(false);
		}

		getSettings();
		if (m_sIP.isEmpty() || m_sExt.isEmpty())
		{
			return InitCheck.NOT_ENOUGH_INFO;
		}
		if (!m_bSIPavailable)
		{
			init();
			return InitCheck.INIT_DONE;
		}
		return InitCheck.ALREADY_INITIALIZED;
	}

	/**
	 * Pushes the edited mAcCfg to the live account, then registers again if "useSIP" is on.
	 */
	private void updateSettings() throws Exception
	{
		mSIPAcc.modify(mAcCfg);
		reRegister();
	}

	/**
	 * Applies one changed preference. Address, extension and password edits patch the live account
	 * config and re-register; a transport change rebuilds the whole account because the proxy list
	 * is derived from it. Other keys mostly update a field read at its next use, such as ring
	 * volume in startRing or the prefix in dialNumber. Errors are logged and the change is
	 * otherwise dropped.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A null key is turned into an empty string because a switch on a null String throws
		// NullPointerException.
		if (key == null)
		{
			key = "";
		}
		try
		{
			switch (key)
			{
				case "sipDebug":
					mSIPdebug = sharedPreferences.getBoolean(key, false);
					return;
				case "SIPpbxIP":
					if (checkForInit() == InitCheck.ALREADY_INITIALIZED)
					{
						m_sDomain = m_sIP.indexOf(":") > 0 ? m_sIP.substring(0, m_sIP.indexOf(":")) : m_sIP;
						mAcCfg.setIdUri("sip:" + m_sExt + "@" + m_sIP);
						mAcCfg.getRegConfig().setRegistrarUri("sip:" + m_sIP);
						updateSettings();
					}
					break;
				case "SIPpbxExtension":
					if (checkForInit() == InitCheck.ALREADY_INITIALIZED)
					{
						mAcCfg.setIdUri("sip:" + m_sExt + "@" + m_sIP);
						mAcCfg.getSipConfig().getAuthCreds().clear();
						// Credentials are replaced by a single digest entry for the current realm,
						// extension and password.
						mAcCfg.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", m_sRealm, m_sExt, 0, m_sPassw));
						updateSettings();
					}
					break;
				case "SIPpbxPassword":
					if (checkForInit() == InitCheck.ALREADY_INITIALIZED)
					{
						mAcCfg.getSipConfig().getAuthCreds().clear();
						AuthCredInfo cred = new AuthCredInfo("digest", m_sRealm, m_sExt, 0, m_sPassw);
						mAcCfg.getSipConfig().getAuthCreds().add(cred);
						updateSettings();
					}
					break;
				case "SIPtransport":
					if (checkForInit() == InitCheck.ALREADY_INITIALIZED)
					{
						if (mRegisterStatus == RegisterStatus.REGISTER_ST_REGISTERED)
						{
							unRegister();
						}
						// readSettings rebuilds config and account, so the proxy list picks up the
						// new transport.
						readSettings();
						reRegister();
					}
					break;
				case "useSIP":
					if (checkForInit() == InitCheck.ALREADY_INITIALIZED)
					{
						mSIPAcc.setRegistration(sharedPreferences.getBoolean(key, false));
					}
					break;
				case "SIPringVolume":
					m_iRingLoudness = sharedPreferences.getInt(key, 1);
					break;
				case "videoDefault":
					boolean autoEnable = sharedPreferences.getBoolean(key, false);
					if (mAcCfg != null)
					{
						mAcCfg.getVideoConfig().setAutoTransmitOutgoing(autoEnable);
						mAcCfg.getVideoConfig().setAutoShowIncoming(autoEnable);
						mSIPAcc.modify(mAcCfg);
					}
					break;
				case "usePUBLISH":
					boolean publishEnable = sharedPreferences.getBoolean(key, false);
					mAcCfg.getPresConfig().setPublishEnabled(publishEnable);
					mSIPAcc.modify(mAcCfg);
					// Presence is published again as ONLINE after the change, and the observer is
					// told whether publishing is now on.
					setPresenceStatus(NVPresenceStatus.NV_STATUS_ONLINE);
					if (mCallObserver != null)
					{
						mCallObserver.onPresenceEnabledChange(publishEnable);
					}
					break;
				case "incomingCallVibrate":
					mVibrateOnIncomingCall = sharedPreferences.getBoolean(key, true);
					break;
				case "SIPoutboundPrefix":
					m_sPrefix = sharedPreferences.getString(key, "");
					break;
				case "SIPoutboundPrefixLength":
					m_iPrefixMinLength = Integer.parseInt(sharedPreferences.getString(key, "0"));
					break;
				case INCOMING_CALL_RINGTONE_SETTING:
					parseRingtoneIncomingCall();
					break;
				case "videoEnable":
					mVideoCount = sharedPreferences.getBoolean(key, false) ? 1 : 0;
					break;
			}
		}
		catch (Exception e)
		{
			L.w("SIP", "Error modifiying configuration for key " + key);
			L.e(e);
		}
	}
	
	@Override
	public void askPermissionToTransferVideo()
	{
		mCallObserver.askPermissionToTransferVideo();
	}
	
	/**
	 * 
	 * @param remoteURI
	 * @return The Display name of the person (if available) or an empty String if not available
	 */
	public static String getDisplayNameFromUri(String remoteURI)
	{
		try 
		{
			String[] name_parts = remoteURI.split("\"");
			return name_parts[1];
		} 
		catch (Exception e) 
		{
			return "";
		}
	}
	
	/**
	 * Applies only to the current call; with no call the request is logged and dropped.
	 */
	public void setSpeakerVolume(float newVolume)
	{
		if (mCurrentCall != null)
		{
			mCurrentCall.setSpeakerVolume(newVolume);
		}
		else
		{
			L.e("SIP", "Can't set speaker volume when there is no ongoing call");
		}
	}
	
	public void setMicVolume(float newVolume)
	{
		if (mCurrentCall != null)
		{
			mCurrentCall.setMicVolume(newVolume);
		}
		else
		{
			L.e("SIP", "Can't set microphone volume when there is no ongoing call");
		}
	}
	
	/**
	 * Stores the status even if publishing fails. Every status except OFFLINE publishes an online
	 * basic status and differs in activity and note: BUSY and ON_PHONE both use the busy activity
	 * with different notes.
	 */
	public void setPresenceStatus(NVPresenceStatus status)
	{
		mPresenceStatus = status;
		PresenceStatus presenceStatus = new PresenceStatus();
		switch (status)
		{
			case NV_STATUS_UNKNOWN:
				presenceStatus.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
				presenceStatus.setActivity(pjrpid_activity.PJRPID_ACTIVITY_UNKNOWN);
				presenceStatus.setNote(getString(R.string.sip_unknown));
				break;
			case NV_STATUS_ONLINE:
				presenceStatus.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
				presenceStatus.setActivity(pjrpid_activity.PJRPID_ACTIVITY_UNKNOWN);
				presenceStatus.setNote(getString(R.string.sip_online));
				break;
			case NV_STATUS_AWAY:
				presenceStatus.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
				presenceStatus.setActivity(pjrpid_activity.PJRPID_ACTIVITY_AWAY);
				presenceStatus.setNote(getString(R.string.sip_away));
				break;
			case NV_STATUS_BUSY:
				presenceStatus.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
				presenceStatus.setActivity(pjrpid_activity.PJRPID_ACTIVITY_BUSY);
				presenceStatus.setNote(getString(R.string.sip_busy));
				break;
			case NV_STATUS_ON_PHONE:
				presenceStatus.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
				presenceStatus.setActivity(pjrpid_activity.PJRPID_ACTIVITY_BUSY);
				presenceStatus.setNote(getString(R.string.sip_onphone));
				break;
			case NV_STATUS_OFFLINE:
				presenceStatus.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE);
				presenceStatus.setActivity(pjrpid_activity.PJRPID_ACTIVITY_UNKNOWN);
				presenceStatus.setNote(getString(R.string.sip_offline));
				break;
		}
		try
		{
			mSIPAcc.setOnlineStatus(presenceStatus);
		}
		catch (Exception e)
		{
			L.e("MCALL", "Set online status failed!");
			L.e(e);
		}
	}
	
	public boolean isIncomingPTTCall()
	{
		return mIncomingPTTCall;
	}
	
	/**
	 * Header added to every outgoing PTT call in startPTT.
	 */
	public static final String NV_PTT_HEADER = "Call-Info";
	public static final String NV_PTT_HEADER_VAL = "Auto Answer";

	/**
	 * Returns null, so the service cannot be bound; clients reach it through getInstance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	public String getPBXIP()
	{
		return m_sIP;
	}
	
	/**
	 * Sets the capture orientation of the given camera device; errors are logged and leave the
	 * orientation as it was.
	 */
	public void setCameraRotation(int cameraId, pjmedia_orient orientation)
	{
		try 
		{
			endp.vidDevManager().setCaptureOrient(cameraId, orientation);
		} 
		catch (Exception e) 
		{
			L.d("SIP", "Error changing camera orientation");
			L.e(e);
		}
	}
	

	/**
	 * Ignored while SIP is off. Reconnecting re-registers; losing the network hangs up all calls
	 * and marks the account unregistered, so the notification reads "...: Network connection
	 * lost".
	 */
	public void setNetworkConnected(boolean connected) 
	{
		boolean lbUseSIP = NApplication.getApplicationSharedPreferences().getBoolean("useSIP", false);
		if (!lbUseSIP)
		{
			return;
		}
		if (connected)
		{
			reRegister();
		}
		else
		{
			endp.hangupAllCalls();
			setRegisterStatus(RegisterStatus.REGISTER_ST_NOT_REGISTERED, "Network connection lost");
		}
	}

	/**
	 * Changes the speakerphone only when it differs from the wanted state.
	 */
	private void setSpeakerMode(boolean on)
	{
		if (mAudioManager.isSpeakerphoneOn() != on)
    	{
    		mAudioManager.setSpeakerphoneOn(on);
    	}
	}

	public boolean isSpeakerMode()
	{
		return mAudioManager.isSpeakerphoneOn();
	}

	public void switchAudioSpeaker()
	{
		setSpeakerMode(!isSpeakerMode());
	}
	
	/**
	 * No stored value selects the system default ringtone; otherwise the stored string is parsed
	 * as the ringtone URI.
	 */
	private void parseRingtoneIncomingCall()
	{
		String soundPath = m_sharedPreferences.getString(INCOMING_CALL_RINGTONE_SETTING, null);
		if (soundPath == null)
		{
			mRingToneIncomingCall = Settings.System.DEFAULT_RINGTONE_URI;
		}
		else
		{
			mRingToneIncomingCall = Uri.parse(soundPath);
		}
	}

	/**
	 * Last voice-call stream volume seen, first set in onStartCommand; volumeChanged compares
	 * against it to tell key presses apart.
	 */
	private int mPrevVol = 0;
	/**
	 * Adds the banner only when it is not showing and a call exists that has not ended. The
	 * summary is updated only when the remote URI is non-empty, preferring the display name;
	 * otherwise the previous text stays. A failed addView is logged and the banner counts as
	 * hidden.
	 */
	public void displayOverlay()
	{
		if (!mOverlayIsShowing && mCallState != null && mCallState.callState != NVCallObserver.NVCallState.State.CALL_TERMINATED)
		{
			if (!mCallState.remoteURI.isEmpty())
			{
				String text = getString(R.string.sip_connected_with);
				String displayName = getDisplayNameFromUri(mCallState.remoteURI);
				if (!displayName.isEmpty())
				{
					text = text + " " + displayName;
				}
				else
				{
					text = text + " " + mCallState.remoteURI;
				}
				mCallOverlaySummary.setText(text);
			}
			try
			{
				mWinManager.addView(mCallOverlayLayout, mOverlayParams);
				mOverlayIsShowing = true;
			} 
			catch (RuntimeException e)
			{
				L.e("SIP", "Could not create overlay layout");
				L.e(e);
			}
			
		}
	}
	
	/**
	 * The banner counts as hidden afterwards even if removeView throws.
	 */
	public void hideOverlay()
	{
		if (mOverlayIsShowing)
		{
			try 
			{
				mWinManager.removeView(mCallOverlayLayout);
			} 
			catch (RuntimeException e)
			{
				L.e("SIP", "Could not remove overlay layout");
				L.e(e);
			}
			mOverlayIsShowing = false;
		}
	}

	/**
	 * Sends the MOH player's audio to the local playback device and marks MOH as playing, so the
	 * volume keys then change the MOH level.
	 */
	private void startMOH()
	{
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.startTransmit(endp.audDevManager().getPlaybackDevMedia());
				mIsPlayingMOH = true;
			}
			catch (Exception e)
			{
				L.e("SIP", "Could not start playing MOH");
				L.e(e);
			}
		}
	}

	/**
	 * Does nothing unless MOH was started; if stopping fails, the flag stays set.
	 */
	private void stopMOH()
	{
		if (mIsPlayingMOH)
		{
			try
			{
				mMediaPlayer.stopTransmit(endp.audDevManager().getPlaybackDevMedia());
				mIsPlayingMOH = false;
			}
			catch (Exception e)
			{
				L.e("SIP", "Could not stop playing MOH");
				L.e(e);
			}
		}
	}

	/**
	 * Looks for "moh.wav" in the "nvmobicalldata" folder on external storage. When the folder is
	 * missing it tries to create it and returns null either way, so a file placed there is only
	 * found at a later init.
	 */
	private String checkMOHFiles()
	{
		String folderPath = Environment.getExternalStorageDirectory() + "/nvmobicalldata";
		File folder = new File(folderPath);
		if (!folder.exists())
		{
			try
			{
				if (!folder.mkdir()) L.e("SIP", "Could not create folder " + folderPath);
			}
			catch (SecurityException e)
			{
				L.e("SIP", "No permission for creating folder " + folderPath);
				L.e(e);
			}
			return null;
		}
		String mohPath = folderPath + "/moh.wav";
		L.d("SIP", " MOH path " + mohPath);
		File mohFile = new File(mohPath);
		return mohFile.exists() ? mohPath : null;
	}

	/**
	 * Steps the MOH level while MOH plays, otherwise the current call's volume, by 0.1; with
	 * neither active nothing changes.
	 */
	public void increaseMediaVolume()
	{
		if (mIsPlayingMOH)
		{
			setMOHVolumeAdjustment(0.1f);
		}
		else
		{
			if (mCurrentCall != null)
			{
				mCurrentCall.setVolumeAdjustment(0.1f);
			}
		}
	}

	public void decreaseMediaVolume()
	{
		if (mIsPlayingMOH)
		{
			setMOHVolumeAdjustment(-0.1f);
		}
		else
		{
			if (mCurrentCall != null)
			{
				mCurrentCall.setVolumeAdjustment(-0.1f);
			}
		}
	}

	/**
	 * mVol is changed before the range check, so a step outside 0 to 2 is kept but not applied:
	 * from 2.0, +0.1 stores 2.1 and returns, and a following -0.1 brings it back to 2.0, which is
	 * applied.
	 */
	public void setMOHVolumeAdjustment(float adj)
	{
		if (mMediaPlayer != null)
		{
			try
			{
				mVol += adj;
				if (mVol < 0.0f || mVol > 2.0f)  // Typical range is 0 to 2 (double volume)
				{
					return;
				}
				mMediaPlayer.adjustTxLevel(mVol);
				L.d("SIP", "Adjusted MOH volume to " + mVol + " adjust " + adj);
			}
			catch (Exception e)
			{
				L.e("SIP", "Error adjusting volume level " + adj);
				L.e(e);
			}
		}
	}

	/**
	 * Compares the voice-call stream volume with the previous reading. Zero or a lower value
	 * decreases media volume and a higher value increases it. An unchanged value increases it only
	 * when it is 5: previous 3, new 4 increases; previous 5, new 5 increases; previous 4, new 4
	 * does nothing.
	 */
	public void volumeChanged()
	{
		int newVol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		if (newVol == 0)
		{
			decreaseMediaVolume();
		}
		else if (newVol >= mPrevVol)
		{
			if (newVol == 5 || newVol > mPrevVol)
			{
				increaseMediaVolume();
			}
		}
		else
		{
			decreaseMediaVolume();
		}
		mPrevVol = newVol;
	}

	/**
	 * Presence choices mapped onto pjsua2 status, activity and note by setPresenceStatus.
	 */
	public enum NVPresenceStatus
	{
		NV_STATUS_UNKNOWN,
		NV_STATUS_ONLINE,
		NV_STATUS_OFFLINE,
		NV_STATUS_AWAY,
		NV_STATUS_BUSY,
		NV_STATUS_ON_PHONE
	}

	/**
	 * Passes the new remote extension after a transfer on to the observer, if one is set.
	 */
	@Override
	public void notifyCallTransfered(String newExtension)
	{
		if (mCallObserver != null)
		{
			mCallObserver.onRemoteURITransfered(newExtension);
		}
	}

	/**
	 * Stores the replacing call id and applies it at once if no call is current; otherwise
	 * callEnded applies it after the current call is removed.
	 */
	@Override
	public void notifyCallReplaced(int newCallID)
	{
		L.d("SIP", "Current call " + mCurrentCall + " has been replaced with ID " + newCallID);
		mCallToReplace = newCallID;
		performCallReplacement();
	}

	/**
	 * Wraps the existing stack call id in a new NVSIPCall, makes it current and reports it
	 * connected; the pending id is cleared only when the replacement happens.
	 */
	private void performCallReplacement()
	{
		if (mCurrentCall == null)
		{
			L.d("SIP", "Performing call replacement now");
			mCurrentCall = new NVSIPCall(mSIPAcc, mCallToReplace, this);
			mCallState = new NVCallObserver.NVCallState(NVCallObserver.NVCallState.State.CALL_CONNECTED);
			try
			{
				CallInfo info = mCurrentCall.getInfo();
				mCallState.remoteURI = info.getRemoteUri();
			}
			catch (Exception e)
			{
				L.e("SIP", "Could not perform call replacement");
				L.e(e);
			}
			if (mCallObserver != null)
			{
				mCallObserver.onCallStateChanged(mCallState);
			}
			mCallToReplace = -1;
		}
		else
		{
			L.d("SIP", "Delaying replacement because current call is not null");
		}
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wraps the base context with the app's chosen language, so strings fetched by this
		// service use that locale.
		super.attachBaseContext(nvContextWrapper.wrap(newBase, new Locale(nvContextWrapper.getLanguage())));
	}
}
