package ch.newvoice.mobicall.util;

import at.newvoice.mobicall.model.LocalKeyModel;

import java.util.HashMap;
import java.util.Set;

/**
 * This class holds a remote key to local key map. A new remote property only
 * needs to be added to the map.
 * 
 */
public class RemoteConfig {
	/**
	 * Maps a remote property name to its local setting key and widget type. A second addKey with
	 * the same remote name replaces the first.
	 */
	private HashMap<String, LocalKeyModel> mKeys;

	/**
	 * The map is filled once here. addKey is private, so later changes can only go through the map
	 * returned by getAllKeys.
	 */
	public RemoteConfig() {
		mKeys = new HashMap<String, LocalKeyModel>();
		addAllLocalAndRemoteKeys();
	}

	/**
	 * Returns the live map itself, so changes made by the caller affect later lookups.
	 */
	public HashMap<String, LocalKeyModel> getAllKeys() {
		if (mKeys != null) {
			return mKeys;
		} else {
			return null;
		}
	}

	/**
	 * This method creates a local key from a remote key for a given remote key.
	 * 
	 * @param remoteKey
	 *            The remoteKey which should be converted to a local key
	 * @return The local key if associated with the given remote key, null if no
	 *         local key is found.
	 */
	public LocalKeyModel getLocalKeyFromRemoteKey(String remoteKey) {
		// Linear scan with exact, case-sensitive matching, giving the same result as
		// mKeys.get(remoteKey). A null remoteKey returns null.
		if (mKeys != null && remoteKey != null) {
			// search the key
			Set<String> keys = mKeys.keySet();
			for (String key : keys) {
				if (key.equals(remoteKey)) {
					// return the first matched key
					return mKeys.get(key);
				}
			}
		}
		return null;
	}

	/**
	 * This method adds a new remote key and map it with a local key UI element.
	 * 
	 * @param remoteKey
	 *            The remote key (from display name of the property)
	 * @param localKey
	 *            the local key which holds the remote key attributes
	 */
	private void addKey(String remoteKey, LocalKeyModel localKey) {
		// The constructor creates mKeys before filling it, so every entry below is stored.
		if (mKeys != null) {
			mKeys.put(remoteKey, localKey);
		}
	}

	/**
	 * This method adds all local keys to the internal hash map.<br>
	 * The map is searched on the corresponding remote key.
	 */
	private void addAllLocalAndRemoteKeys() {
		// Types: 1 = seek bar, 2 = check box, 3 = line edit

		// General settings
		addKey("applicationAutostart", new LocalKeyModel("cbSystemAutostart", 2));
		addKey("sipCallingCardNr", new LocalKeyModel("ccCallingCardNumber", 3));
		addKey("defaultNumber", new LocalKeyModel("etDefaultNumber", 3));
		addKey("nvxDefaultApp", new LocalKeyModel("cbStartDefaultApp", 2));
		addKey("useNVXClientId", new LocalKeyModel("cbUseClientID", 2));
		addKey("nvxTimeout", new LocalKeyModel("etNVXTime", 3));
		addKey("allowBatteryOptimize", new LocalKeyModel("cbAllowBatteryOptimizations", 2));
		addKey("useAdvancedTaskFeatures", new LocalKeyModel("EnableSpecialFeatures", 2));
		// Here the local key equals the remote name. In most other entries the two differ, so
		// lookups must always use the remote name.
		addKey("launchAlarmAtBatteryLevel", new LocalKeyModel("launchAlarmAtBatteryLevel", 3));
		addKey("relaunchAlarmForBatteryAfterSec", new LocalKeyModel("relaunchAlarmForBatteryAfterSec", 3));

		// Mobicall settings
		addKey("clientId", new LocalKeyModel("ebClientID", 3));
		addKey("masterIp", new LocalKeyModel("ebServerIP", 3));
		addKey("masterPort", new LocalKeyModel("ebServerPort", 3));

		// The supervisor entries mirror the master ones and map to the slave IP and port fields.
		addKey("supervisorIp", new LocalKeyModel("ebServerSlaveIP", 3));
		addKey("supervisorPort", new LocalKeyModel("ebServerSlavePort", 3));
		addKey("useTLS", new LocalKeyModel("cbSocketTLS", 2));

		// Hotel settings
		addKey("useHotelApplications", new LocalKeyModel("useHotelApplications", 2));
		addKey("hotelStaffId", new LocalKeyModel("mdHotelStaffId", 3));

		// Man Down settings
		addKey("enableManDownDetection", new LocalKeyModel("useManDown", 2));

		addKey("useFallDetection", new LocalKeyModel("mdFall", 2));
		addKey("showFallPopup", new LocalKeyModel("cbShowPopupFall", 2));
		addKey("vibrateOnFall", new LocalKeyModel("cbVibrateOnFall", 2));
		addKey("playSoundOnFall", new LocalKeyModel("cbPlaySoundOnFall", 2));
		// Incoming names must match exactly as written here, including "playSount". The no
		// movement and verticality entries use "playSound".
		addKey("playSountAfterAlarmSentOnFall", new LocalKeyModel("cbPlaySoundAfterAlarmIsSentFall", 2));
		addKey("vibrateAfterAlarmSentOnFall", new LocalKeyModel("cbVibrateAlarmIsSentFall", 2));
		addKey("timeBeforePlaySoundOnFall", new LocalKeyModel("mdSecBeforePlaySoundFall", 3));
		addKey("timeBeforeAlarmSentOnFall", new LocalKeyModel("mdSecBeforeAlarmIsSentFall", 3));
		// Type 1, so the sensitivity is set through a seek bar.
		addKey("accelerometerSensitivity", new LocalKeyModel("mdSensi", 1));

		addKey("useNoMovementDetection", new LocalKeyModel("mdNoMovement", 2));
		addKey("showNoMovementPopup", new LocalKeyModel("cbShowPopupNoMovement", 2));
		addKey("vibrateOnNoMovement", new LocalKeyModel("cbVibrateOnNoMovement", 2));
		addKey("playSoundOnNoMovement", new LocalKeyModel("cbPlaySoundOnNoMovement", 2));
		addKey("playSoundAfterAlarmSentOnNoMovement", new LocalKeyModel("cbPlaySoundAfterAlarmIsSentNoMovement", 2));
		addKey("vibrateAfterAlarmSentOnNoMovement", new LocalKeyModel("cbVibrateAlarmIsSentNoMovement", 2));
		addKey("timeBeforePlaySoundOnNoMovement", new LocalKeyModel("mdSecBeforePlaySoundNoMovement", 3));
		addKey("timeBeforeAlarmSentOnNoMovement", new LocalKeyModel("mdSecBeforeAlarmIsSentNoMovement", 3));
		addKey("noMovementTimeout", new LocalKeyModel("mdNomovementTimeout", 3));

		addKey("useLossOfVerticality", new LocalKeyModel("mdLossOfVerticality", 2));
		addKey("showLossOfVerticalityPopup", new LocalKeyModel("cbShowPopupLossOfV", 2));
		addKey("vibrateOnLossOfVerticality", new LocalKeyModel("cbVibrateOnLossOfV", 2));
		addKey("playSoundOnLossOfVerticality", new LocalKeyModel("cbPlaySoundOnLossOfV", 2));
		addKey("playSoundAfterAlarmSentOnLossOfVerticality", new LocalKeyModel("cbPlaySoundAfterAlarmIsSentLossOfV", 2));
		addKey("vibrateAfterAlarmSentOnLossOfVerticality", new LocalKeyModel("cbVibrateAlarmIsSentLossOfV", 2));
		addKey("timeBeforePlaySoundOnLossOfVerticality", new LocalKeyModel("mdSecBeforePlaySoundLossOfV", 3));
		// Entry order has no effect, since all entries go into a HashMap.
		addKey("lossOfVerticalityTimeout", new LocalKeyModel("mdLossOfVerticalityTimeout", 3));
		addKey("timeBeforeAlarmSentLossOfVerticality", new LocalKeyModel("mdSecBeforeAlarmIsSentLossOfV", 3));
		addKey("lossOfVerticalityAngle", new LocalKeyModel("mdLossOfVerticalityAngle", 3));

		addKey("manDownSoundResetPassword", new LocalKeyModel("mdSoundResetPassword", 3));

		// Send position options
		addKey("sendPosition", new LocalKeyModel("cbSendPosition", 2));
		addKey("gpsTimeout", new LocalKeyModel("etGPSTimeout", 3));
		addKey("pollPosition", new LocalKeyModel("cbPollPosition", 2));

		addKey("pollPositionInterval", new LocalKeyModel("uiPollPositionInterval", 3));
		addKey("sendBeaconPositionOnPoll", new LocalKeyModel("cbSendBeaconPositionOnPoll", 2));

		// Beacon settings
		// NFC
		addKey("enableNFC", new LocalKeyModel("cbEnableNFC", 2));

		// Brinovo insight stuff
		addKey("enableBrinovo", new LocalKeyModel("cbEnableBrinovo", 2));

		// Beacon
		addKey("enableAltBeaconLibrary", new LocalKeyModel("cbEnableBeaconLocation", 2));
		// The three beacon timing values use seek bars (type 1), not line edits.
		addKey("timeForBeaconScanPeriod", new LocalKeyModel("seekBeaconScanPeriod", 1));
		addKey("timeForBeaconScanInterval", new LocalKeyModel("seekBeaconScanInterval", 1));
		addKey("timeForRunningAverageFilter", new LocalKeyModel("seekRunningAverageTime", 1));
		addKey("beaconMajorFilter", new LocalKeyModel("beaconMajorFilter", 3));
		addKey("beaconMinorFilter", new LocalKeyModel("beaconMinorFilter", 3));
		addKey("beaconIdFilter", new LocalKeyModel("beaconIDFilter", 3));
		// The RSSI filter maps to a key with a settings_ prefix, unlike the other beacon filters.
		addKey("beaconRSSIFilter", new LocalKeyModel("settings_rssiFilter", 3));

		addKey("supportAltbeacon", new LocalKeyModel("cbEnableAltbeacon", 2));
		addKey("supportiBeacon", new LocalKeyModel("cbEnableiBeacon", 2));
		addKey("supportEddystone", new LocalKeyModel("cbEnableEddystone", 2));
		addKey("supportEddystoneURL", new LocalKeyModel("cbEnableEddystoneURL", 2));

		// The filter strategy is also type 1, so it is chosen through a seek bar.
		addKey("beaconFilterStrategy", new LocalKeyModel("setting_NV_Beacon_Strategy", 1));

		// Lock Screen options
		addKey("activateLockScreen", new LocalKeyModel("cbLockScreen", 2));
		addKey("lockScreenButtonLaunchDelay", new LocalKeyModel("uiLaunchDelay", 3));
		addKey("useFullScreen", new LocalKeyModel("cbFullScreen", 2));
		addKey("settingsPassword", new LocalKeyModel("uiSettingsPassword", 3));

		// Navigation settings
		addKey("defaultNavigationProvider", new LocalKeyModel("settings_NaviApplication", 3));

		// Camera options
		addKey("launchAlarmTimeout", new LocalKeyModel("uiLaunchingTimeout", 3));
		addKey("enableCameras", new LocalKeyModel("cbEnableCameras", 2));
		addKey("waitCameraTimeout", new LocalKeyModel("uiCameraWaitTimeout", 3));

		// NFC Options
		addKey("listTimeout", new LocalKeyModel("uiListTimeout", 3));

		// Some general popups
		addKey("timeDifferencePopup", new LocalKeyModel("cbTimeDifferencePopup", 2));

		// Alarm list settings
		addKey("showMultipleAlarmList", new LocalKeyModel("cbShowMultipleAlarmList", 2));
		addKey("showPresenceMenuItem", new LocalKeyModel("cbShowPresenceStatusMenu", 2));

		// Call request options
		addKey("enableCallRequest", new LocalKeyModel("cbEnableCallRequest", 2));

		// Shake options
		addKey("enableShakeDetector", new LocalKeyModel("cbEnableShake", 2));
		addKey("shakeCount", new LocalKeyModel("edShakeCount", 3));

		// Bluetooth Buttons settings
		addKey("enableValertButtonService", new LocalKeyModel("cbEnableBleButtonService", 2));
		addKey("enableValertButtonLongClick", new LocalKeyModel("cbEnableBleLongClick", 2));

		// Other options
		addKey("webUsername", new LocalKeyModel("webUsername", 3));
	}
}
