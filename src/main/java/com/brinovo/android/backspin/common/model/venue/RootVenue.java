package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseModel;
import com.brinovo.android.backspin.common.model.ModelHelperKt;
import com.brinovo.android.backspin.common.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class RootVenue extends BaseModel {

    private String name;
    private String description;
    private String venueType;
    /**
     * Integer rather than int, so it can be null. toString then prints "null".
     */
    private Integer ownScopeId;
    private String relativeImageUrl;
    private String relativeLogoUrl;
    /**
     * Transient: Gson neither reads nor writes it. After deserialization it stays null unless it
     * was set by the full constructor, and the URL builders receive that null.
     */
    private transient String serverUrl;
    
    public RootVenue() {
        // customFields comes from the base class. It gets an empty map here so the full
        // constructor has something to copy into.
        customFields = new HashMap<>();
    }

    /**
     * The JPG and PNG variants use the same relative path and differ only in the extension passed.
     */
    public String buildImageUrlJpg(int width) {
        return ModelHelperKt.buildImageUrl(serverUrl, relativeImageUrl, width, "jpg");
    }

    public String buildImageUrlPng(int width) {
        return ModelHelperKt.buildImageUrl(serverUrl, relativeImageUrl, width, "png");
    }

    public String buildLogoUrlJpg(int width) {
        return ModelHelperKt.buildImageUrl(serverUrl, relativeLogoUrl, width, "jpg");
    }

    public String buildLogoUrlPng(int width) {
        return ModelHelperKt.buildImageUrl(serverUrl, relativeLogoUrl, width, "png");
    }

    /**
     * Returns the description of the {@link Venue}.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the name of the {@link Venue}.
     */
    public String getName() {
        return this.name;
    }

    public Integer getOwnScopeId() {
        return ownScopeId;
    }

    /**
     * Checks if the {@link Venue} contains a relative image url.
     *
     * @return Return, if the {@link Venue} builds an image url.
     */
    public boolean hasImage() {
        return !StringUtil.isNullOrEmpty(relativeImageUrl);
    }

    /**
     * Checks if the {@link Venue} contains a relative logo url.
     *
     * @return Return, if the {@link Venue} builds a logo url.
     */
    public boolean hasLogo() {
        return !StringUtil.isNullOrEmpty(relativeLogoUrl);
    }

    /**
     * Sets the description to this {@link Venue}.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Sets the name to this {@link Venue}.
     */
    public void setName(final String name) {
        this.name = name;
    }

    public void setOwnScopeId(Integer ownScopeId) {
        this.ownScopeId = ownScopeId;
    }

    @Override
    public String toString() {
        // Example: scope 7 and name "Mall" give "7 - Mall".
        return ownScopeId + " - " + name;
    }

    public RootVenue(String serverUrl, int id, String modifiedAt, String name, String description, String venueType, Integer ownScopeId, String relativeImageUrl, String relativeLogoUrl, Map<String, String> customFields) {
        // Must run first so that customFields exists before the copy loop below.
        this();
        this.serverUrl = serverUrl;
        this.id = id;
        this.modifiedAt = modifiedAt;
        this.name = name;
        this.description = description;
        this.venueType = venueType;
        this.ownScopeId = ownScopeId;
        this.relativeImageUrl = relativeImageUrl;
        this.relativeLogoUrl = relativeLogoUrl;
        // Entries are copied, so later changes to the caller's map do not reach this venue. A null
        // map throws NullPointerException.
        for (Map.Entry<String, String> entry: customFields.entrySet()) {
            this.customFields.put(entry.getKey(), entry.getValue());
        }
    }
}
