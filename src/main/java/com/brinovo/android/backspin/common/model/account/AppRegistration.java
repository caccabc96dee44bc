/*
 * Pairs a cloud registration id with an Android device id, both set once in the constructor and
 * serialized by Gson as registrationId and deviceId.
 */
package com.brinovo.android.backspin.common.model.account;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.google.gson.annotations.SerializedName;

public class AppRegistration extends BaseEntity {

    public AppRegistration(String cloudRegistrationId, String androidDeviceId) {
        this.mCloudRegistrationId = cloudRegistrationId;
        this.mAndroidDeviceID = androidDeviceId;
    }

    /**
     * The class has no setters, so both values keep what the constructor was given.
     */
    @SerializedName("deviceId")
    private String mAndroidDeviceID;

    @SerializedName("registrationId")
    private String mCloudRegistrationId;

    public String getAndroidDeviceID() {
        return mAndroidDeviceID;
    }

    public String getCloudRegistrationId() {
        return mCloudRegistrationId;
    }
}
