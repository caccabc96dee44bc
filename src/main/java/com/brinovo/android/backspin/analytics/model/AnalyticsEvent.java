/*
 * Builds one analytics event that Gson serializes: its type, capture time, time zone, device
 * platform, an optional location and a payload of string values. The constructor fills the payload
 * with the SDK version, the optional root scope, both account ids and the app id, then records the
 * platform and the time. Callers chain addPayload and the setters, then call enqueue, which hands
 * the event to the listener given at construction. Transient fields carry account, auth, language,
 * privacy and server data that Gson leaves out of the JSON.
 */
package com.brinovo.android.backspin.analytics.model;

import android.os.Build;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.BaseEntity;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AnalyticsEvent
  extends BaseEntity {
  /**
   * These are the payload keys. The setters and getters write the same strings as literals, so
   * renaming a key means changing both places.
   */
  private static final String PAYLOAD_APP_ACCOUNT_ID = "appAccountId";
  private static final String PAYLOAD_APP_ID = "appId";
  private static final String PAYLOAD_IS_INDOOR = "isIndoor";
  private static final String PAYLOAD_LEVEL = "level";
  private static final String PAYLOAD_ROOTSCOPE = "rootScopeId";
  private static final String PAYLOAD_SDK_VERSION = "sdkVersion";
  private static final String PAYLOAD_USER_ACCOUNT_ID = "userAccountId";
  public static final String TYPE_LOCATION_UPDATE = "location_updated";
  public static final String TYPE_NOTIFICATION_TRIGGERED = "notification_triggered";
  private transient int mAccountId;
  private transient int mAppId;
  private transient String mAuthKey;
  private transient String mLanguage;
  @SerializedName("location")
  private LatLng mLocation;
  protected transient int mId;
  @SerializedName("payload")
  private Map<String, String> mPayload;
  @SerializedName("platform")
  private AnalyticsEventPlatform mPlatform;
  private transient boolean mPrivacyEnabled;
  private transient OnEnqueue mOnEnqueue;
  private transient String mServerUrl;
  @SerializedName("timeoffset")
  private int mTimeOffset;
  @SerializedName("timestamp")
  private long mTimeStamp;
  @SerializedName("timezone")
  private String mTimeZone;
  @SerializedName("type")
  private String mType;

  /**
   * Order matters here. mPrivacyEnabled is set before setAppAccountId and setUserAccountId so that
   * those calls hash the ids. mPayload is created before any setter writes to it. A null scopeId
   * leaves rootScopeId out of the payload.
   */
  public AnalyticsEvent(OnEnqueue listener, String type, String sdkVersion, Integer scopeId, int appAccountId, int userAccountId, boolean privacyEnabled, int appId, String authKey, String serverUrl, String language) {
    mOnEnqueue = listener;
    mType = type;
    mAppId = appId;
    mAccountId = appAccountId;
    mPrivacyEnabled = privacyEnabled;
    mAuthKey = authKey;
    mServerUrl = serverUrl;
    mLanguage = language;
    mPayload = new HashMap<>();
    setSdkVersion(sdkVersion);
    if (scopeId != null) {
      setScopeId(scopeId);
    }

    setAppAccountId(appAccountId);
    setUserAccountId(userAccountId);
    setAppId(appId);
    mPlatform = createPlatformInfo();
    initializeTimeInfo();
  }

  private AnalyticsEventPlatform createPlatformInfo() {
    String device = Build.MANUFACTURER + " " + Build.MODEL;
    String platform = "android";
    String platformVersion = Build.VERSION.RELEASE;
    return new AnalyticsEventPlatform(device, platform, platformVersion);
  }

  private void initializeTimeInfo() {
    mTimeStamp = System.currentTimeMillis();
    mTimeZone = TimeZone.getDefault().getID();
    // getRawOffset ignores daylight saving, so a zone at UTC+1 yields 3600000 milliseconds even in
    // summer. mTimeZone keeps the zone id alongside it.
    mTimeOffset = TimeZone.getDefault().getRawOffset();
  }

  /**
   * Stores a value, as its toString, only when the value is non-null and the key is absent. For an
   * existing key the first value stays and only a warning is logged. Unlike the setters, it never
   * overwrites, so it cannot replace keys the constructor already wrote.
   */
  public AnalyticsEvent addPayload(String key, Object value) {
    if (value != null) {
      if (mPayload.containsKey(key)) {
        Logger.Analytics.w("event already contains payload with key: " + key);
        return this;
      }

      mPayload.put(key, value.toString());
    }

    return this;
  }

  public void enqueue() {
    mOnEnqueue.onEnqueue(this);
  }

  public int getAccountId() {
    return mAccountId;
  }

  public int getAppId() {
    return mAppId;
  }

  public String getAuthKey() {
    return mAuthKey;
  }

  @Deprecated
  public String getUrlName() {
    return "";
  }

  public int getId() {
    return mId;
  }

  public String getLanguage() {
    return mLanguage;
  }

  public LatLng getLocation() {
    return mLocation;
  }

  /**
   * Returns a copy, so callers cannot change this event's payload through it.
   */
  public Map<String, String> getPayload() {
    return new HashMap<>(mPayload);
  }

  public AnalyticsEventPlatform getPlatform() {
    return mPlatform;
  }

  /**
   * Reads rootScopeId back from the payload and parses it. Returns null when the key is absent, as
   * after a constructor call with a null scope.
   */
  public Integer getScopeId() {
    if (mPayload.containsKey("rootScopeId")) {
      return Integer.parseInt(mPayload.get("rootScopeId"));
    }

    return null;
  }

  public String getSdkVersion() {
    if (mPayload.containsKey("sdkVersion")) {
      return mPayload.get("sdkVersion");
    }

    return null;
  }

  public String getServerUrl() {
    return mServerUrl;
  }

  public long getTimeOffset() {
    return mTimeOffset;
  }

  public long getTimeStamp() {
    return mTimeStamp;
  }

  public String getTimeZone() {
    return mTimeZone;
  }

  public String getType() {
    return mType;
  }

  /**
   * With privacy enabled, the decimal id is replaced by its SHA-1 hash from StringUtil.
   * getAccountId still returns the raw number from the constructor, not this payload value.
   */
  public AnalyticsEvent setAppAccountId(int appAccountId) {
    String id = String.valueOf(appAccountId);
    if (mPrivacyEnabled) {
      id = StringUtil.hashSha1(id);
    }

    mPayload.put("appAccountId", id);
    return this;
  }

  public AnalyticsEvent setAppId(int appId) {
    mPayload.put("appId", String.valueOf(appId));
    return this;
  }

  /**
   * Overwrites any earlier level and sets isIndoor to "true". The location must be non-null, since
   * its getters are called directly.
   */
  public AnalyticsEvent setIndoorLocation(IndoorLocation location) {
    mLocation = location.getLatLng();
    mPayload.put("level", String.valueOf(location.getLevel()));
    mPayload.put("isIndoor", String.valueOf(true));
    return this;
  }

  /**
   * A null scope removes the key instead of storing the text "null".
   */
  public AnalyticsEvent setScopeId(Integer scopeId) {
    if (scopeId != null) {
      mPayload.put("rootScopeId", String.valueOf(scopeId));
    } else {
      mPayload.remove("rootScopeId");
    }

    return this;
  }

  public AnalyticsEvent setSdkVersion(String sdkVersion) {
    mPayload.put("sdkVersion", sdkVersion);
    return this;
  }

  public AnalyticsEvent setUserAccountId(int userAccountId) {
    String id = String.valueOf(userAccountId);
    if (mPrivacyEnabled) {
      id = StringUtil.hashSha1(id);
    }

    mPayload.put("userAccountId", id);
    return this;
  }

  @Override
  public String toString() {
    return "AnalyticsEvent{type='" + mType + '\'' + ", timeStamp=" + mTimeStamp + ", timeZone='" + mTimeZone + '\'' + ", timeOffset=" + mTimeOffset + ", platform=" + mPlatform + ", payload=" + mPayload + '}';
  }

  public interface OnEnqueue {
    void onEnqueue(AnalyticsEvent event);
  }
}
