package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseEntityKt;
import com.brinovo.android.backspin.common.model.ModelHelperKt;
import com.brinovo.android.backspin.common.network.gson.OnGsonDeserialization;
import com.brinovo.android.backspin.common.utils.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Venue extends ScopeModel implements OnGsonDeserialization {

    public static final String TYPE_FACILITY = "facility";
    public static final String TYPE_SHOP = "shop";

    private String identity;
    private String name;
    private String description;
    private String venueType;
    private String url;
    private String relativeImageUrl;
    private String relativeLogoUrl;
    /**
     * Transient, so Gson never fills these lists. They start empty, and the getters return the
     * live lists, so callers fill them in place.
     */
    private transient List<VenueCategory> categories = new ArrayList<>();
    private transient List<VenueOffer> offers = new ArrayList<>();
    private Collection<VenueLocation> venueLocations;
    /**
     * JSON "categories" holds the links. The field named categories is transient, so the two names
     * do not collide under Gson.
     */
    @SerializedName("categories")
    private Collection<VenueCategoryLink> venueCategoryLinks;
    /**
     * Unlike in RootVenue, this server URL is not transient and takes part in Gson serialization.
     */
    private String serverUrl;

    public Venue() {
        // Gives the inherited customFields an empty map so the full constructor can copy into it.
        customFields = new HashMap<>();
    }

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
     * Getter for a list of {@link VenueCategory} entities which this {@link Venue} belongs to.
     *
     * @return The list of linked {@link VenueCategory} entities.
     */
    public List<VenueCategory> getCategories() {
        return this.categories;
    }

    /**
     * Getter for the string representing a list of {@link VenueCategory} entities which this {@link Venue} belongs to.
     *
     * @return The names of the linked {@link VenueCategory} entities, separated by commas.
     */
    public String getCategoryString() {
        // Needed by the substring below: with no categories the end index would be -2 and
        // substring would throw.
        if (getCategories().isEmpty()) {
            return "";
        }
        String categoryString = "";

        for (VenueCategory venueCategory : getCategories()) {
            categoryString += venueCategory.getName() + ", ";
        }

        // Drops the trailing ", ". Example: "Food" and "Drinks" build "Food, Drinks, ", which
        // becomes "Food, Drinks". A null name appears as "null".
        categoryString = categoryString.substring(0, categoryString.length() - 2);

        return categoryString;
    }

    /**
     * Returns the description of the {@link Venue}.
     *
     * @return The Description
     */
    public String getDescription() {
        return this.description;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Returns the name of the {@link Venue}.
     *
     * @return The Name
     */
    public String getName() {
        return this.name;
    }

    public List<VenueOffer> getOffers() {
        return this.offers;
    }

    public String getUrl() {
        return url;
    }

    public Collection<VenueCategoryLink> getVenueCategoryLinks() {
        // Gson or the full constructor can leave this null. It is replaced once by a stored empty
        // list, so additions through the returned collection persist.
        if (venueCategoryLinks == null) {
            venueCategoryLinks = new ArrayList<>();
        }
        return venueCategoryLinks;
    }

    public Collection<VenueLocation> getVenueLocations() {
        // Same lazy replacement as for the category links: null becomes a stored empty list.
        if (venueLocations == null) {
            venueLocations = new ArrayList<>();
        }
        return venueLocations;
    }

    /**
     * Returns the type of the {@link Venue}. Possible values: {@link Venue#TYPE_FACILITY}, {@link Venue#TYPE_SHOP}.
     *
     * @return The Type.
     */
    public String getVenueType() {
        return this.venueType;
    }

    /**
     * Checks if the {@link Venue} builds an image url.
     *
     * @return Return, if the {@link Venue} builds an image url.
     */
    public boolean hasImage() {
        return !StringUtil.isNullOrEmpty(relativeImageUrl);
    }

    /**
     * Checks if the {@link Venue} builds a logo url.
     *
     * @return Return, if the {@link Venue} builds a logo url.
     */
    public boolean hasLogo() {
        return !StringUtil.isNullOrEmpty(relativeLogoUrl);
    }

    /**
     * Returns true, if the {@link Venue} is of type {@link Venue#TYPE_FACILITY}.
     *
     * @return The result of the type comparison value.
     */
    public boolean isFacility() {
        // The constant is on the left so that a null venueType gives false instead of throwing.
        return TYPE_FACILITY.equals(getVenueType());
    }

    /**
     * Returns true, if the {@link Venue} is of type {@link Venue#TYPE_SHOP}.
     *
     * @return The result of the type comparison value.
     */
    public boolean isShop() {
        return TYPE_SHOP.equals(getVenueType());
    }

    @Override
    public void onDeserialized() {
        // Runs after Gson has filled the fields, so the links are resolved against the
        // deserialized data.
        BaseEntityKt.resolveBackLinks(this);
    }

    @Override
    public String toString() {
        // Counts the transient VenueCategory list, not the raw category links.
        return "type: " + venueType + "; name: " + name + "; categories: " + getCategories().size();
    }

    public Venue(String serverUrl, int id, String identity, int scopeId, String modifiedAt, String name, String description, String venueType, String url, String relativeImageUrl, String relativeLogoUrl, Collection<VenueLocation> venueLocations, Collection<VenueCategoryLink> venueCategoryLinks, Map<String, String> customFields) {
        // Must run first so that customFields exists before the copy loop.
        this();
        this.serverUrl = serverUrl;
        this.id = id;
        this.identity = identity;
        setScopeId(scopeId);
        this.modifiedAt = modifiedAt;
        this.name = name;
        this.description = description;
        this.venueType = venueType;
        this.url = url;
        this.relativeImageUrl = relativeImageUrl;
        this.relativeLogoUrl = relativeLogoUrl;
        // Both collections are stored by reference, not copied, and may be null. The getters
        // replace a null lazily.
        this.venueLocations = venueLocations;
        this.venueCategoryLinks = venueCategoryLinks;
        for (Map.Entry<String, String> entry: customFields.entrySet()) {
            // Copied entry by entry. A null customFields argument throws NullPointerException.
            this.customFields.put(entry.getKey(), entry.getValue());
        }
    }
}
