package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseEntityKt;
import com.brinovo.android.backspin.common.model.ModelHelperKt;
import com.brinovo.android.backspin.common.network.gson.OnGsonDeserialization;
import com.brinovo.android.backspin.common.utils.DateUtil;
import com.brinovo.android.backspin.common.utils.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A Mobile Kit venue offer is a specific offer or event offered at a venue. It is an overall framework that covers campaign-like offers and marketing messages.
 */
@SuppressWarnings("WeakerAccess")
public class VenueOffer extends ScopeModel implements OnGsonDeserialization {

    public static final String TYPE_EVENT = "event";

    public static final String TYPE_OFFER = "sellingOffer";

    @SerializedName("activeUntil")
    private String activeUntil;
    @SerializedName("activeFrom")
    private String activeFrom;

    @SerializedName("description")
    private String description;

    private String relativeImageUrl;

    private String offerType;

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    //region EXTRAS
    @SerializedName("venues")
    private Collection<VenueOfferLink> venueOfferLinks = new ArrayList<>();

    /**
     * Transient, so not read from JSON. It starts empty and is never filled in this class.
     */
    protected transient List<Venue> venues = new ArrayList<>();
    //endregion

    private transient String serverUrl;

    public VenueOffer() {
        // Do nothing.
    }

    /**
     * Only this constructor sets serverUrl. A deserialized instance keeps it null, and the image
     * URL builders then receive null.
     */
    public VenueOffer(final String serverUrl, final int id, final int scopeId, final String modifiedAt, final String name, final String description, final String type, final String imageUrl, final String activeFrom, final String activeUntil, final String url, final Collection<VenueOfferLink> venueOfferLinks, final Map<String, String> customFields) {
        this();
        this.serverUrl = serverUrl;

        this.id = id;
        setScopeId(scopeId);
        this.modifiedAt = modifiedAt;

        this.name = name;
        this.description = description;
        offerType = type;
        relativeImageUrl = imageUrl;
        this.activeFrom = activeFrom;
        this.activeUntil = activeUntil;
        this.url = url;

        // Stores the given collection itself rather than a copy.
        this.venueOfferLinks = venueOfferLinks;

        // customFields must not be null. Its entries are added to the inherited map, and an
        // existing key is overwritten.
        for (final Map.Entry<String, String> entry : customFields.entrySet()) {
            this.customFields.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * size is passed on unchanged together with the file extension.
     */
    public String buildImageUrlJpg(final int size) {
        return ModelHelperKt.buildImageUrl(this.serverUrl, this.relativeImageUrl, size, "jpg");
    }

    public String buildImageUrlPng(final int size) {
        return ModelHelperKt.buildImageUrl(this.serverUrl, this.relativeImageUrl, size, "png");
    }

    /**
     * Gets the date and time from when the event will run.
     *
     * @return date and time from when the event will run
     */
    public String getActiveFrom() {
        return activeFrom;
    }

    /**
     * Gets the date and time until when the event will run.
     *
     * @return date and time until when the event will run
     */
    public String getActiveUntil() {
        return activeUntil;
    }

    /**
     * The description or text of the event.
     *
     * @return description or text of the event
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the offer / event title.
     *
     * @return name of the offer / event
     */
    public String getName() {
        return name;
    }

    /**
     * There are two types of venue offers: events (TYPE_EVENT) or a selling offers (TYPE_OFFER).
     *
     * @return the type of offer - either {@link #TYPE_EVENT} or {@link #TYPE_OFFER}
     */
    public String getOfferType() {
        return offerType;
    }

    /**
     * The URL with more details about a particular venue offer or event on the venue's website.
     *
     * @return URL with more details about the offer or event
     */
    public String getUrl() {
        return url;
    }

    /**
     * A list of objects linking this venue offer to particular venues.
     *
     * @return DTO Joint table
     */
    public Collection<VenueOfferLink> getVenueOfferLinks() {
        return venueOfferLinks;
    }

    /**
     * Returns the list of venues this offerLinks points to.
     *
     * @return list of venues this offerLinks points to
     */
    public List<Venue> getVenues() {
        return venues;
    }

    public boolean hasImage() {
        return !StringUtil.isNullOrEmpty(this.relativeImageUrl);
    }

    /**
     * Both dates are parsed from the raw strings on each call and compared against the current
     * time.
     */
    public boolean isActive() {
        final Date from = DateUtil.getDate(getActiveFrom());
        final Date to = DateUtil.getDate(getActiveUntil());

        return DateUtil.isDateInBetween(System.currentTimeMillis(), from, to);
    }

    public boolean isEvent() {
        // TYPE_EVENT.equals() is null-safe. A null or unknown type makes both isEvent() and
        // isSellingOffer() false.
        return TYPE_EVENT.equals(getOfferType());
    }

    public boolean isSellingOffer() {
        return TYPE_OFFER.equals(getOfferType());
    }

    @Override
    public void onDeserialized() {
        BaseEntityKt.resolveBackLinks(this);
    }

    @Override
    public String toString() {
        return "type: " + getOfferType() + "; name: " + this.name;
    }
}
