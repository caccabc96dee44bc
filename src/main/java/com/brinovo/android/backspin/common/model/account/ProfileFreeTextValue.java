/*
 * Holds one free-text profile entry whose value, type, modification time and server id come from
 * JSON. It also keeps a local id and an owning field input, which Gson skips because they are
 * transient.
 */
package com.brinovo.android.backspin.common.model.account;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.google.gson.annotations.SerializedName;

public class ProfileFreeTextValue extends BaseEntity {

    protected transient int mId;

    @SerializedName("modifiedAt")
    protected String mModifiedAt;

    @SerializedName("id")
    protected Integer mServerId;

    @SerializedName("type")
    protected String mType;

    @SerializedName("value")
    private String mValue;

    private transient ProfileFieldInput parentFieldInput;

    public ProfileFreeTextValue() {
        // do nothing
    }

    public ProfileFreeTextValue(String value) {
        // Only the value is set; type, modification time and both ids stay unset.
        this();
        this.mValue = value;
    }

    public int getId() {
        return mId;
    }

    public String getModifiedAt() {
        return mModifiedAt;
    }

    public ProfileFieldInput getParentFieldInput() {
        return parentFieldInput;
    }

    public Integer getServerId() {
        return mServerId;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public void setParentFieldInput(ProfileFieldInput parentFieldInput) {
        this.parentFieldInput = parentFieldInput;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

}
