/*
 * Holds the device label, platform name and platform version of an analytics event. These are set
 * once in the constructor and read only through getters. Gson writes the three fields under their
 * SerializedName keys, and toString prints them for logs.
 */
package com.brinovo.android.backspin.analytics.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsEventPlatform {
  @SerializedName("device")
  private String mDevice;
  @SerializedName("platform")
  private String mPlatform;
  @SerializedName("platformVersion")
  private String mPlatformVersion;

  public AnalyticsEventPlatform(String device, String platform, String platformVersion) {
    mDevice = device;
    mPlatform = platform;
    mPlatformVersion = platformVersion;
  }

  public String getDevice() {
    return mDevice;
  }

  public String getPlatform() {
    return mPlatform;
  }

  public String getPlatformVersion() {
    return mPlatformVersion;
  }

  @Override
  public String toString() {
    return "AnalyticsEventPlatform{device='" + mDevice + '\'' + ", platform='" + mPlatform + '\'' + ", platformVersion='" + mPlatformVersion + '\'' + '}';
  }
}
