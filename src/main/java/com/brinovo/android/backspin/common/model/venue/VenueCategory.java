package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.brinovo.android.backspin.common.model.ModelHelperKt;
import com.brinovo.android.backspin.common.model.Scoped;
import com.brinovo.android.backspin.common.utils.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * A model extension to interface with a {@link VenueCategory} entity.
 * It extends {@link BaseEntity}. The serialized property names are listed in {@link Properties}.
 */
public class VenueCategory extends BaseEntity implements Scoped {

    /**
     * Serialized property names of the {@link VenueCategory}
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Properties {
    }

    public static final String Name = "name";
    public static final String Description = "description";
    public static final String RelativeImageUrl = "relativeImageUrl";
    public static final String RelativeLogoUrl = "relativeLogoUrl";

    @SerializedName(Name)
    private String mName;
    @SerializedName(Description)
    private String mDescription;
    @SerializedName(RelativeImageUrl)
    private String mRelativeImageUrl;
    @SerializedName(RelativeLogoUrl)
    private String mRelativeLogoUrl;
    /**
     * Transient, so never filled from JSON. It starts empty and is filled in place through
     * getVenues.
     */
    protected transient List<Venue> mVenues = new ArrayList<>();

    private String mServerUrl;

    /**
     * JSON "id" maps here. getId and getServerId both return this value as a string, e.g. 42 gives
     * "42".
     */
    @SerializedName("id")
    private int mServerId;

    @SerializedName("scopeId")
    private int mScopeId;

    /**
     * Gson constructor. The mVenues initializer still runs, so the list is never null.
     */
    public VenueCategory() {
    }

    public VenueCategory(String serverUrl, int serverId, int scopeId, String name, String description, String relativeImageUrl, String relativeLogoUrl) {
        this();
        mServerUrl = serverUrl;
        mServerId = serverId;
        mScopeId = scopeId;
        mName = name;
        mDescription = description;
        mRelativeImageUrl = relativeImageUrl;
        mRelativeLogoUrl = relativeLogoUrl;
    }

    public String buildImageUrlJpg(int width) {
        return ModelHelperKt.buildImageUrl(mServerUrl, mRelativeImageUrl, width, "jpg");
    }

    public String buildImageUrlPng(int width) {
        return ModelHelperKt.buildImageUrl(mServerUrl, mRelativeImageUrl, width, "png");
    }

    public String buildLogoUrlJpg(int width) {
        return ModelHelperKt.buildImageUrl(mServerUrl, mRelativeLogoUrl, width, "jpg");
    }

    public String buildLogoUrlPng(int width) {
        return ModelHelperKt.buildImageUrl(mServerUrl, mRelativeLogoUrl, width, "png");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        VenueCategory that = (VenueCategory) o;

        // Identity is the server id alone. Categories with the same id but a different scope or
        // name are equal, and unset ids all default to 0 and compare equal.
        if (mServerId != that.mServerId) {
            return false;
        }

        return true;
    }

    /**
     * Returns the description of the category.
     *
     * @return The Description
     */
    public String getDescription() {
        return mDescription;
    }

    public String getId() {
        return String.valueOf(mServerId);
    }

    /**
     * Returns the name of the category.
     *
     * @return The Name
     */
    public String getName() {
        return mName;
    }

    @Override
    public int getScopeId() {
        return mScopeId;
    }

    @Override
    public String getServerId() {
        return String.valueOf(mServerId);
    }

    /** Ignored; the id is derived from the server id. */
    @Deprecated
    public void setId(String id) {

    }

    public List<Venue> getVenues() {
        return mVenues;
    }

    /**
     * Checks if the {@link VenueCategory} builds an image url.
     *
     * @return Return, if the {@link VenueCategory} builds an image url.
     */
    public boolean hasImage() {
        return !StringUtil.isNullOrEmpty(mRelativeImageUrl);
    }

    /**
     * Checks if the {@link VenueCategory} builds a logo url.
     *
     * @return Return, if the {@link VenueCategory} builds a logo url.
     */
    public boolean hasLogo() {
        return !StringUtil.isNullOrEmpty(mRelativeLogoUrl);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the hash is the server id itself.
        return mServerId;
    }

    @Override
    public void setScopeId(int scopeId) {
        mScopeId = scopeId;
    }

    public void setServerId(int serverId) {
        // Changes both equals and hashCode. A category already in a hash set or used as a map key
        // is lost there after this call.
        mServerId = serverId;
    }
}
