/*
 * Holds one tracked asset as received or built locally: a name, an external id, a string map of
 * custom fields and its latest AssetPosition, on top of the id, scope and modification time kept
 * by AssetsModel. The @SerializedName keys tie each field to its JSON property, and the same
 * constants feed the Properties annotation. All custom field reads go through getCustomFields, so
 * a missing map is created empty on first use instead of causing a null dereference.
 */
package com.brinovo.android.backspin.assets.model;

import android.support.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class Asset extends AssetsModel {
    public static final String TYPE = "Asset";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({Asset.Name, Asset.ExternalId, Asset.Position, Asset.CustomFields})
    public @interface Properties {
    }

    public static final String Name = "name";
    @SerializedName(Name)
    protected String mName;

    public static final String CustomFields = "customFields";
    @SerializedName(CustomFields)
    protected Map<String, String> mCustomFields;

    public static final String ExternalId = "externalId";
    @SerializedName(ExternalId)
    protected String mExternalId;

    public static final String Position = "position";
    @SerializedName(Position)
    protected AssetPosition mPosition;

    /**
     * customFields must not be null, since its entrySet is read; the type field is not set by this
     * constructor.
     */
    public Asset(String id,
                 int scopeId,
                 String modifiedAt,
                 String name,
                 String externalId,
                 AssetPosition position,
                 Map<String, String> customFields) {
        mId = id;
        mScopeId = scopeId;
        mModifiedAt = modifiedAt;
        mName = name;
        // The caller's entries are copied below, so later changes to its map do not show through
        // getCustomFields.
        mCustomFields = new HashMap<>();
        mExternalId = externalId;
        mPosition = position;

        for (Map.Entry<String, String> entry : customFields.entrySet()) {
            mCustomFields.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public String getCustomField(String key) {
        return this.getCustomField(key, null);
    }

    /**
     * containsKey is checked before get, so a key present with value null returns null, not
     * defaultValue; for a missing key, getCustomField("color", "red") returns "red".
     */
    public String getCustomField(String key, String defaultValue) {
        if (getCustomFields().containsKey(key)) {
            return getCustomFields().get(key);
        }
        return defaultValue;
    }

    /**
     * The map stays null when the object was filled without running the constructor, so it is
     * created here rather than handing null to callers.
     */
    public Map<String, String> getCustomFields() {
        if (mCustomFields == null) {
            mCustomFields = new HashMap<>();
        }
        return mCustomFields;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public String getName() {
        return mName;
    }

    public AssetPosition getPosition() {
        return mPosition;
    }

    public boolean hasCustomField(String key) {
        return getCustomFields().containsKey(key);
    }

    public void setPosition(AssetPosition position) {
        mPosition = position;
    }
}
