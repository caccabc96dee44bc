/*
 * Defines the preference key strings as public static final String constants, sorted by area:
 * man-down detection, location and beacons, user interface, servers, system behaviour, alarm
 * triggers from hardware and on-screen buttons, SIP calling, and a few others. The class has no
 * behaviour. NotificationUtils reads KEY_CONFIG_BLE_BUTTON from shared preferences as a boolean
 * with default false. Only the string value is stored, so renaming a constant keeps saved
 * settings, but editing a string leaves values saved under the old string unread.
 */
package ch.newvoice.mobicall.util;

/**
 * Each field is a compile-time constant, so Java copies the string into every class that uses it.
 * After changing a value, recompile those classes too, or they keep the old key. Keep the strings
 * distinct, because two constants with one string would read and write the same stored value.
 */
public class PrefKey {

	/**
	 * The man-down keys come in three parallel sets, for no movement, loss of verticality and
	 * fall. Each set has keys for popup, sound, vibrate, two delays, and sound and vibrate after
	 * the alarm is sent.
	 */
	public final static String MAN_DOWN_USE = "useManDown";
	public static final String MAN_DOWN_FORCE_TESTING_ON_TEST_SCREEN = "mdForceTestingOnStartScreen";

	/**
	 * The strings in these sets mix "md" and "cb" prefixes, so group them by constant name, not by
	 * string prefix.
	 */
	public final static String MAN_DOWN_USE_NO_MOV = "mdNoMovement";
	public final static String MAN_DOWN_POPUP_ON_NO_MOV = "cbShowPopupNoMovement";
	public final static String MAN_DOWN_SOUND_ON_NO_MOV = "cbPlaySoundOnNoMovement";
	public final static String MAN_DOWN_VIBRATE_ON_NO_MOV = "cbVibrateOnNoMovement";
	public final static String MAN_DOWN_SEC_BEFORE_PLAY_SOUND_ON_NO_MOV = "mdSecBeforePlaySoundNoMovement";
	public final static String MAN_DOWN_SEC_BEFORE_ALARM_SENT_ON_NO_MOV = "mdSecBeforeAlarmIsSentNoMovement";
	public final static String MAN_DOWN_SOUND_AFTER_NO_MOV_ALARM_SENT = "cbPlaySoundAfterAlarmIsSentNoMovement";
	public final static String MAN_DOWN_VIBRATE_AFTER_NO_MOV_ALARM_SENT = "cbVibrateAlarmIsSentNoMovement";
	/**
	 * The stored string is "mdNomovementTimeout" and does not follow the wording of the constant,
	 * so look it up by this exact string.
	 */
	public final static String MAN_DOWN_SEC_BEFORE_ALARM_CANCEL_NO_MOV = "mdNomovementTimeout";
	public final static String MAN_DOWN_COUNTDOWN_RINGTONE = "mdCountdownRingtone";

	/**
	 * The strings in this set shorten the name to "LossOfV", except the switch and the timeout,
	 * which spell out "LossOfVerticality".
	 */
	public final static String MAN_DOWN_USE_LOSS_OF_VERT = "mdLossOfVerticality";
	public final static String MAN_DOWN_POPUP_ON_LOSS_OF_VERT = "cbShowPopupLossOfV";
	public final static String MAN_DOWN_SOUND_ON_LOSS_OF_VERT = "cbPlaySoundOnLossOfV";
	public final static String MAN_DOWN_VIBRATE_ON_LOSS_OF_VERT = "cbVibrateOnLossOfV";
	public final static String MAN_DOWN_SEC_BEFORE_PLAY_SOUND_ON_LOSS_OF_VERT = "mdSecBeforePlaySoundLossOfV";
	public final static String MAN_DOWN_SEC_BEFORE_ALARM_SENT_ON_LOSS_OF_VERT = "mdSecBeforeAlarmIsSentLossOfV";
	public final static String MAN_DOWN_SOUND_AFTER_LOSS_OF_VERT_ALARM_SENT = "cbPlaySoundAfterAlarmIsSentLossOfV";
	public final static String MAN_DOWN_VIBRATE_AFTER_LOSS_OF_VERT_ALARM_SENT = "cbVibrateAlarmIsSentLossOfV";
	public final static String MAN_DOWN_SEC_BEFORE_ALERT_PHONE_LOSS_VERT = "mdLossOfVerticalityTimeout";
	/**
	 * This angle key has no counterpart in the no-movement or fall sets.
	 */
	public final static String MAN_DOWN_ANGLE_LOSS_OF_VERT = "mdLossOfVerticalityAngle";

	/**
	 * The fall set has no timeout or angle key of its own. Its sensitivity key is kept separately
	 * below.
	 */
	public final static String MAN_DOWN_USE_FALL = "mdFall";
	public final static String MAN_DOWN_POPUP_ON_FALL = "cbShowPopupFall";
	public final static String MAN_DOWN_SOUND_ON_FALL = "cbPlaySoundOnFall";
	public final static String MAN_DOWN_VIBRATE_ON_FALL = "cbVibrateOnFall";
	public final static String MAN_DOWN_SEC_BEFORE_PLAY_SOUND_ON_FALL = "mdSecBeforePlaySoundFall";
	public final static String MAN_DOWN_SEC_BEFORE_ALARM_SENT_ON_FALL = "mdSecBeforeAlarmIsSentFall";
	public final static String MAN_DOWN_SOUND_AFTER_FALL_ALARM_SENT = "cbPlaySoundAfterAlarmIsSentFall";
	public final static String MAN_DOWN_VIBRATE_AFTER_FALL_ALARM_SENT = "cbVibrateAlarmIsSentFall";

	public final static String MAN_DOWN_USE_SOS_BUTTON = "mdSosButton";
	/**
	 * Stored under the short string "mdSensi", which does not match the constant's wording.
	 */
	public static final String MAN_DOWN_SENSITIVITY_ACCELEROMETER_FALL = "mdSensi";
	/**
	 * The string says "SoundReset" while the constant says STOP_RING, so use the exact string when
	 * looking it up.
	 */
	public static final String MAN_DOWN_STOP_RING_PASSWORD = "mdSoundResetPassword";
	public static final String MAN_DOWN_ALLOW_SETTING_CHANGES_ON_TEST_SCREEN = "mdAllowSettingsChangeOnTest";
	/**
	 * The energy saving constant maps to the string "mdBatteryMode".
	 */
	public static final String MAN_DOWN_ENERGY_SAVING_MODE = "mdBatteryMode";


	//--------------------------Other stuff----------------------------------------
	public static final String LOCATION_POLL_LOC = "cbPollPosition";
	/**
	 * Paired with LOCATION_POLL_LOC just above; the string starts with "ui" although the constant
	 * is in the location group.
	 */
	public static final String LOCATION_POLL_INTERVAL = "uiPollPositionInterval";

	public static final String LOCATION_SEND_POSITION = "cbSendPosition";
	public static final String LOCATION_ENABLE_NFC = "cbEnableNFC";
	public static final String LOCATION_ENABLE_BRINOVO = "cbEnableBrinovo";
	public static final String LOCATION_TIMEOUT = "etGPSTimeout";
	/**
	 * Two Brinovo keys use the "brinovo_" prefix, while the root venue key and the FVD keys below
	 * use "fvd" or plain names.
	 */
	public static final String LOCATION_BRINOVO_AUTH_KEY = "brinovo_authKey";
	public static final String LOCATION_BRINOVO_SERVER = "brinovo_server";
	public static final String LOCATION_BRINOVO_ROOT_VENUE = "fvdRootVenue";
	public static final String LOCATION_SEND_FVD_BEACONS_AFTER_X_HOURS = "sendFvdBeaconInfoAfterXHours";
	public static final String LOCATION_FVD_USE_OPTIMIZED_CONFIGURATION = "fvdEnableOptimizedConfig";
	public static final String LOCATION_FVD_SHOW_UNDEFINED_LOC_AFTER_X_MINS = "showUndefinedLocAfterXMins";
	/**
	 * These keys share the "locationData_" prefix, and the constant names follow it.
	 */
	public static final String LOCATION_DATA_INCLUDE_WIFI_SSIDS = "locationData_includeWifiSSIDs";
	public static final String LOCATION_DATA_MAX_WIFIS_INCLUDED = "locationData_maxWifisIncluded";
	public static final String LOCATION_DATA_INCLUDE_CELL_INFO = "locationData_includeCellInfo";
	public static final String LOCATION_ENABLE_NATIVE_BEACON_SCANNING = "cbEnableNativeBeaconLocation";
	public static final String LOCATION_SEND_BEACON_PERIODICALLY = "cbSendBeaconPositionOnPoll";

	/**
	 * The strings start with "cb" while the constant names end in MS. A preference key does not
	 * fix the stored type; whatever writes it does, so read it back with the same type it was
	 * written with.
	 */
	public static final String LOCATION_NATIVE_BEACON_MAX_AGE_MS = "cbMaxBeaconAge";
	public static final String LOCATION_NATIVE_BEACON_INITIAL_SCAN_MS = "cbInitialScanPeriod";
	public static final String LOCATION_NATIVE_BEACON_UPDATE_DELAY = "positionUpdateDelay";
	public static final String LOCATION_NATIVE_BEACON_FILTER_FOR_RECOGNIZED_BEACONS = "filterForRecognizedBeacons";

	/**
	 * These two keys use the "location_" prefix. The two post-alarm keys after them have no
	 * prefix.
	 */
	public static final String LOCATION_ALARM_MAX_SENDING_DELAY_MS = "location_maxAlarmSendingDelayMs";
	public static final String LOCATION_WORST_ACCEPTED_ACCURACY_M = "location_worstAcceptedAccuracyM";
	public static final String POST_ALARM_LOCATION_UPDATE_DELAY_MS = "postAlarmLocationUpdateDelayMs";
	public static final String POST_ALARM_LOCATION_UPDATE_COUNT = "postAlarmLocationUpdateCount";

	/**
	 * The back camera string is "settings_CamPicSizeBack", and the front camera uses
	 * "settings_CamPicSize" with no suffix. Keep the two apart, because the shorter string belongs
	 * to the front camera.
	 */
	public static final String UI_BACK_CAM_PIC_SIZE = "settings_CamPicSizeBack";
	public static final String UI_FRONT_CAM_PIC_SIZE = "settings_CamPicSize";
	public static final String UI_ENABLE_CAMERAS = "cbEnableCameras";
	public static final String UI_TIME_DIFF_POPUP = "cbTimeDifferencePopup";
	public static final String UI_LIST_DOWNLOAD_TIMEOUT = "uiListTimeout";
	public static final String UI_LAUNCH_DELAY = "uiLaunchDelay";
	/**
	 * The alarm task timeout maps to "uiLaunchingTimeout", which leaves out the word "Alarm".
	 */
	public static final String UI_LAUNCH_ALARM_TASK_TIMEOUT = "uiLaunchingTimeout";
	public static final String UI_CAMERA_WAIT_TIMEOUT = "uiCameraWaitTimeout";
	public static final String UI_FULL_SCREEN = "cbFullScreen";
	public static final String UI_LOCK_SCREEN = "cbLockScreen";
	public static final String UI_LOCK_ORIENTATION = "cbLockOrientation";
	public static final String UI_SHOW_MAIN_SCREEN_ALARM_BUTTON = "showMainScreenAlarmButton";
	public static final String UI_SHOW_SETTINGS_MENU_ITEM = "showSettingsMenuItem";
	public static final String UI_SHOW_START_BEACON_MONITORING_MENU_ITEM = "showStartBeaconMonitoringMenuItem";
	public static final String UI_NAVIGATION_APPLICAITON = "settings_NaviApplication";
	/**
	 * The settings password is stored under this plain string key, like any other preference here.
	 */
	public final static String UI_SETTINGS_PASSWORD = "uiSettingsPassword";

	/**
	 * The primary and secondary web server addresses use separate keys. The two "use" keys after
	 * them are independent switches.
	 */
	public static final String WEB_SERVER_PRIMARY_IP = "webServerIp";
	public static final String WEB_SERVER_SECONDARY_IP = "webServerSecondaryIp";
	public static final String WEB_SERVER_USE_WEB_SERVICES = "useWebServices";
	public static final String WEB_SERVER_USE_WEB_HTTPS = "useWebHTTPS";

	/**
	 * Most SERVER_ keys use the "eb" prefix, but username and password map to "webUsername" and
	 * "webPassword", the same prefix style as the web server group.
	 */
	public static final String SERVER_MASTER_IP = "ebServerIP";
	public static final String SERVER_MASTER_PORT = "ebServerPort";
	public static final String SERVER_CLIENT_ID = "ebClientID";
	public static final String SERVER_USE_TLS = "cbSocketTLS";
	public static final String SERVER_SLAVE_IP = "ebServerSlaveIP";
	public static final String SERVER_SLAVE_PORT = "ebServerSlavePort";
	public static final String SERVER_USERNAME = "webUsername";
	public static final String SERVER_PASSWORD = "webPassword";

	/**
	 * These three battery supervision keys belong together: one switch plus two values whose
	 * strings name seconds and a level.
	 */
	public final static String SYSTEM_BATTERY_SUPERVISION = "batterySupervision";
	public final static String SYSTEM_BATTERY_SUPERVISION_RELAUNCH_TIME = "relaunchAlarmForBatteryAfterSec";
	public final static String SYSTEM_BATTERY_SUPERVISION_LAUNCH_LEVEL = "launchAlarmAtBatteryLevel";
	public final static String SYSTEM_BATTERY_OPTIMIZE = "cbAllowBatteryOptimizations";
	public final static String SYSTEM_ALLOW_WIFI_DISABLING = "allowWiFiDisabling";
	public final static String SYSTEM_DETECT_CHARGING = "detectCharging";
	/**
	 * The NVX timeout string is "etNVXTime", and the two switches after it use "use" and "cb"
	 * prefixes.
	 */
	public final static String SYSTEM_TIMEOUT_LOAD_NVX = "etNVXTime";
	public final static String SYSTEM_USE_NVX = "useNVX";
	public final static String SYSTEM_USE_CLIENT_ID_IN_NVX = "cbUseClientID";
	public final static String SYSTEM_AUTO_START = "cbSystemAutostart";
	/**
	 * The constants say ALARMS while the strings say "Alerts".
	 */
	public final static String SYSTEM_DELETE_ALARMS_AFTER_X_HOURS = "deleteAlertsAfterXHours";
	public final static String SYSTEM_MAX_NUM_OF_ALARMS_IN_LIST = "maxNumOfAlertsInList";
	public final static String SYSTEM_USE_DO_NOT_DISTURB = "useDoNotDisturb";
	/**
	 * The constant name says FVD while the stored string says "sendBrinovoZoneData".
	 */
	public final static String SYSTEM_SEND_FVD_ZONE_DATA = "sendBrinovoZoneData";

	/**
	 * The default app switch, default number and calling card number are three separate keys.
	 */
	public final static String SYSTEM_DEFAULT_APP = "cbStartDefaultApp";
	public final static String SYSTEM_DEFAULT_NUMBER = "etDefaultNumber";
	public final static String SYSTEM_SIP_CALLING_CARD = "ccCallingCardNumber";

	public static final String SYSTEM_BEACON_LIST_LAST_MODIFIED = "beaconListLastModified";
	/**
	 * This string starts with a capital letter. Preference keys are case-sensitive, so
	 * "enableSpecialFeatures" would be a different key.
	 */
	public static final String SYSTEM_ENABLE_SPECIAL_FEATURES = "EnableSpecialFeatures";
	public static final String BEACON_UPLOAD_MESSAGE_SUPPORTED = "beaconScanUploadMessageSupported";

	/**
	 * Each trigger source gets its own set of press-type keys. The sets differ: Flic, Ecom,
	 * XCover, Zebra and Spectralink have single, double and long press, while Blutrak has only
	 * single and long.
	 */
	public static final String KEY_CONFIG_USE_FLIC = "useFlicButton";
	public static final String KEY_CONFIG_USE_FLIC_SINGLE_PRESS = "useFlicSinglePress";
	public static final String KEY_CONFIG_USE_FLIC_DOUBLE_PRESS = "useFlicDoublePress";
	public static final String KEY_CONFIG_USE_FLIC_LONG_PRESS = "useFlicLongPress";
	public static final String KEY_CONFIG_USE_BLUTRAK = "useBlutrakButton";
	public static final String KEY_CONFIG_USE_BLUTRAK_SINGLE_PRESS = "useBlutrakSinglePress";
	public static final String KEY_CONFIG_USE_BLUTRAK_LONG_PRESS = "useBlutrakLongPress";
	public static final String KEY_CONFIG_USE_ECOM_SINGLE_PRESS = "useEcomSinglePress";
	public static final String KEY_CONFIG_USE_ECOM_DOUBLE_PRESS = "useEcomDoublePress";
	public static final String KEY_CONFIG_USE_ECOM_LONG_PRESS = "useEcomLongPress";
	public static final String KEY_CONFIG_USE_XCOVER_SINGLE_PRESS = "useXCoverSinglePress";
	public static final String KEY_CONFIG_USE_XCOVER_DOUBLE_PRESS = "useXCoverDoublePress";
	public static final String KEY_CONFIG_USE_XCOVER_LONG_PRESS = "useXCoverLongPress";
	public static final String KEY_CONFIG_USE_ZEBRA_SINGLE_PRESS = "useZebraSinglePress";
	public static final String KEY_CONFIG_USE_ZEBRA_DOUBLE_PRESS = "useZebraDoublePress";
	public static final String KEY_CONFIG_USE_ZEBRA_LONG_PRESS = "useZebraLongPress";
	public static final String KEY_CONFIG_USE_SPECTRALINK_SINGLE_PRESS = "useSpectralinkSinglePress";
	public static final String KEY_CONFIG_USE_SPECTRALINK_DOUBLE_PRESS = "useSpectralinkDoublePress";
	public static final String KEY_CONFIG_USE_SPECTRALINK_LONG_PRESS = "useSpectralinkLongPress";
	/**
	 * Volume buttons have a master switch and then separate short and long press keys for up and
	 * down.
	 */
	public static final String KEY_CONFIG_USE_VOLUME_BUTTONS = "useVolumeButtons";
	public static final String KEY_CONFIG_USE_VOL_UP_SHORT_PRESS = "useVolumeUpShort";
	public static final String KEY_CONFIG_USE_VOL_DOWN_SHORT_PRESS = "useVolumeDownShort";
	public static final String KEY_CONFIG_USE_VOL_UP_LONG_PRESS = "useVolumeUpLong";
	public static final String KEY_CONFIG_USE_VOL_DOWN_LONG_PRESS = "useVolumeDownLong";
	/**
	 * notificationLatestEventInfo reads this key as a boolean with default false. When true, it
	 * adds the BLE button line to non-SIP notifications. The stored string is
	 * "cbEnableBleButtonService".
	 */
	public static final String KEY_CONFIG_BLE_BUTTON = "cbEnableBleButtonService";
	public static final String KEY_CONFIG_USE_PULL_CORD = "usePullCord";
	public static final String KEY_CONFIG_SHAKE_DETECTOR = "cbEnableShake";
	public static final String KEY_CONFIG_NUMBER_OF_SHAKES = "edShakeCount";
	/**
	 * The red button has a countdown, a countdown ringtone and a long-press key, mirroring the
	 * man-down countdown ringtone key.
	 */
	public static final String KEY_CONFIG_RED_BUTTON_COUNTDOWN_S = "redButtonCountdownS";
	public static final String KEY_CONFIG_RED_BUTTON_COUNTDOWN_RINGTONE = "redButtonCountdownRingtone";
	public static final String KEY_CONFIG_RED_BUTTON_LONG_PRESS_MS = "redButtonLongPressMS";
	public static final String KEY_CONFIG_ENABLE_ACCESSIBILITY_SERVICE = "enableAccessibilityService";
	/**
	 * The long-click switch is a separate key from KEY_CONFIG_BLE_BUTTON, so setting one does not
	 * set the other.
	 */
	public static final String KEY_CONFIG_BLE_BUTTON_LONG = "cbEnableBleLongClick";

	/**
	 * Two keys flag whether the username and the client id were set by MDM, each under its own
	 * string.
	 */
	public static final String OTHER_IS_USERNAME_SET_BY_MDM = "isUsernameSetByMDM";
	public static final String OTHER_IS_CLIENT_ID_SET_BY_MDM = "isClientIdSetByMDM";
	/**
	 * These UI keys sit outside the UI block above but use the same kind of plain or "cb" strings.
	 */
	public static final String UI_HIDE_REJECT_BUTTON_ON_ALARM_POP_UP = "hideAlarmPopUpRejectButton";
	public final static String UI_SHOW_MULTI_ALARM_LIST = "cbShowMultipleAlarmList";
	public final static String UI_SHOW_PRESENCE_STATUS_MENU = "cbShowPresenceStatusMenu";

	/**
	 * The web auth token has its own key, separate from SERVER_USERNAME and SERVER_PASSWORD.
	 */
	public static final String SYSTEM_WEB_AUTH_TOKEN = "nvweb_auth_token";

	/**
	 * The SIP strings mix prefixes ("use", "SIP", "cb", "video", "incoming"), so the constant
	 * names are the only consistent grouping.
	 */
	public static final String SIP_ENABLE = "useSIP";
	public static final String SIP_ENABLE_DEBUG = "sipDebug";
	public static final String SIP_DTMF_TONE = "SIPdtmf";
	public static final String SIP_CALL_TRANSFER = "cbCallTransfer";
	public static final String SIP_CALL_HOLD = "cbCallHold";
	public static final String SIP_ENABLE_ICE = "SIPuseICE";
	public static final String SIP_ENABLE_TURN = "useTURN";
	/**
	 * The stored string is "SIPTURNoverTCP", and the constant name is used as written.
	 */
	public static final String SIP_ENABLE_TURN_NOVER_TCP = "SIPTURNoverTCP";
	/**
	 * Presence maps to "usePUBLISH", which does not contain the word presence.
	 */
	public static final String SIP_ENABLE_PRESENCE = "usePUBLISH";
	public static final String SIP_ENABLE_VIDEO = "videoEnable";
	public static final String SIP_VIDEO_DEFAULT = "videoDefault";
	public static final String SIP_ENABLE_100_REL = "use100rel";
	public static final String SIP_IN_CALL_VIBRATE = "incomingCallVibrate";
	public static final String SIP_ENABLE_IMS = "useIMS";
	public static final String SIP_REALM = "SIPpbxRealm";
	public static final String SIP_PBX_IP = "SIPpbxIP";
	public static final String SIP_PBX_EXTENSION = "SIPpbxExtension";
	public static final String SIP_PBX_PASSWORD = "SIPpbxPassword";
	public static final String SIP_NAME_SERVER = "SIPNameServer";
	public static final String SIP_OUTBOUND_PROXY = "SIPOutboundProxy";
	public static final String SIP_RING_VOLUME = "SIPringVolume";
	public static final String SIP_TURN_USERNAME = "SIPTURNusername";
	public static final String SIP_TURN_PASSWORD = "SIPTURNpassword";
	public static final String SIP_STUN_SERVER = "SIPSTUNServer";
	public static final String SIP_TURN_SERVER = "SIPTURNServer";
	/**
	 * The outbound prefix and its length are separate keys, so changing one does not adjust the
	 * other.
	 */
	public static final String SIP_OUTBOUND_PREFIX = "SIPoutboundPrefix";
	public static final String SIP_OUTBOUND_PREFIX_LENGTH = "SIPoutboundPrefixLength";
	public static final String SIP_TRANSPORT_PROTOCOL = "SIPtransport";
	/**
	 * The PTT keys mix styles: "SIPpttURI", "usePTT", "ptt_comm" and "usePTTHK".
	 */
	public static final String SIP_PTT_URI = "SIPpttURI";
	public static final String SIP_USE_PTT = "usePTT";
	public static final String SIP_PTT_COMMUNICATION_CHANNEL = "ptt_comm";
	public static final String SIP_USE_PTTHK = "usePTTHK";

	/**
	 * The hotel keys differ in prefix: the staff id string starts with "md" like the man-down
	 * keys, though it belongs to this group.
	 */
	public static final String HOTEL_USE_IN_APP = "useHotelApplications";
	public static final String HOTEL_STAFF_ID = "mdHotelStaffId";
	/**
	 * The call requests constant maps to "cbEnableCallRequest", singular, while the constant name
	 * is plural.
	 */
	public final static String PERMISSION_CALL_REQUESTS = "cbEnableCallRequest";

	/**
	 * The path-finding switch stands alone under "enablePathFindingUi".
	 */
	public static final String PATH_FINDING_UI_ENABLED = "enablePathFindingUi";
}
