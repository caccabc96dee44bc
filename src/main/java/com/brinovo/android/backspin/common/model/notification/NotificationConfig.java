/*
 * Holds one notification's settings as parsed by Gson: title and message, active date range, daily
 * time window, firing limit and minimum gap, dwell time, target OS, and the notification, trigger
 * and range types. The JSON keys are public constants. The is* predicates call equals on a value
 * constant, so a null field simply yields false. Beacons, venues, the offer and locations arrive
 * as link objects, while the transient mBeacons, mVenues and mVenueOffer are not read from JSON.
 * After Gson builds an instance, onDeserialized passes it to BaseEntityKt.resolveBackLinks.
 */
package com.brinovo.android.backspin.common.model.notification;

import com.brinovo.android.backspin.common.model.BaseEntityKt;
import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.venue.ScopeModel;
import com.brinovo.android.backspin.common.model.venue.Venue;
import com.brinovo.android.backspin.common.model.venue.VenueOffer;
import com.brinovo.android.backspin.common.network.gson.OnGsonDeserialization;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NotificationConfig extends ScopeModel implements OnGsonDeserialization {

    public static final String NotificationType = "notificationType";
    public static final String Beacons = "beacons";
    public static final String Venues = "venues";
    public static final String Offer = "offer";
    public static final String Locations = "locations";

    public static final String Title = "title";
    public static final String Message = "message";
    public static final String ActiveFrom = "activeFrom";
    public static final String ActiveUntil = "activeUntil";

    public static final String RangeType = "rangeType";
    public static final String MaxNotificationsNumber = "maxNotificationsNumber";
    public static final String InfiniteNotifications = "infiniteNotifications";

    public static final String DwellTimeInMinutes = "dwellTimeInMinutes";
    public static final String Duration = "duration";
    public static final String TargetDeviceOs = "targetDeviceOs";
    public static final String TriggerType = "triggerType";

    /**
     * Trigger type values. isTriggerTypeEnter and isTriggerTypeExit accept both the zone and the
     * range form, while isTriggerTypeDwell accepts only the zone form.
     */
    public static final String NOTIFICATION_TRIGGER_TYPE_ZONE_ENTER = "zoneEntrance";
    public static final String NOTIFICATION_TRIGGER_TYPE_ZONE_EXIT = "zoneExit";
    public static final String NOTIFICATION_TRIGGER_TYPE_ZONE_DWELL = "zoneDwell";
    public static final String NOTIFICATION_TRIGGER_TYPE_BEACON_ENTER = "rangeEntrance";
    public static final String NOTIFICATION_TRIGGER_TYPE_BEACON_EXIT = "rangeExit";

    /**
     * Range type values tested by isFar, isNear and isImmediate; any other or null value makes all
     * three false.
     */
    public static final String NOTIFICATION_RANGE_TYPE_FAR = "far";
    public static final String NOTIFICATION_RANGE_TYPE_NEAR = "near";
    public static final String NOTIFICATION_RANGE_TYPE_IMMEDIATE = "immediate";

    /**
     * Type values are the same strings as the JSON keys, so a type of "beacons" makes
     * isBeaconNotification true.
     */
    public static final String NOTIFICATION_TYPE_BEACON = Beacons;
    public static final String NOTIFICATION_TYPE_VENUE = Venues;
    public static final String NOTIFICATION_TYPE_OFFER = Offer;

    /**
     * Link collections start empty, so a key missing from the JSON leaves an empty collection
     * rather than null. The full constructor replaces them with the passed collections by
     * reference.
     */
    @SerializedName(Beacons)
    private Collection<NotificationConfigBeaconLink> mBeaconLinks = new ArrayList<>();
    @SerializedName(Venues)
    private Collection<NotificationConfigVenueLink> mVenueLinks = new ArrayList<>();
    @SerializedName(Locations)
    private Collection<NotificationLocation> mLocations = new ArrayList<>();
    /**
     * Transient, so Gson neither reads nor writes them. Nothing in this class adds to them, and
     * the getters return the live lists.
     */
    private transient List<Beacon> mBeacons = new ArrayList<>();
    private transient List<Venue> mVenues = new ArrayList<>();
    @SerializedName(Title)
    private String mTitle;
    @SerializedName(Message)
    private String mMessage;
    @SerializedName(ActiveFrom)
    private String mActiveFrom;
    @SerializedName(ActiveUntil)
    private String mActiveUntil;
    /**
     * Daily window bounds as strings, parsed by DateUtil.getDayTime in Notification; null or empty
     * leaves that side open.
     */
    @SerializedName("dayTimeFrom")
    private String mDayTimeFrom;
    @SerializedName("dayTimeUntil")
    private String mDayTimeUntil;
    @SerializedName(NotificationType)
    private String mNotificationType;
    @SerializedName(RangeType)
    private String mRangeType;
    /**
     * Upper bound on firings, ignored by Notification when mInfiniteNotifications is true.
     */
    @SerializedName(MaxNotificationsNumber)
    private int mMaxNotificationsNumber;
    @SerializedName(InfiniteNotifications)
    private boolean mInfiniteNotifications;
    @SerializedName(DwellTimeInMinutes)
    private int mDwellTimeInMinutes;
    /**
     * Minimum span between firings, compared in Notification with the time elapsed since the last
     * one.
     */
    @SerializedName(Duration)
    private int mDuration;
    @SerializedName(TargetDeviceOs)
    private String mTargetDeviceOs;
    @SerializedName(TriggerType)
    private String mTriggerType;
    @SerializedName(Offer)
    private NotificationConfigVenueOfferLink mOfferLink;
    /**
     * Resolved offer object; transient, and within this class set only through setVenueOffer.
     */
    private transient VenueOffer mVenueOffer;

    /**
     * Gson calls a no-argument constructor when one exists, so the field initializers above also
     * run for parsed instances.
     */
    public NotificationConfig() {
    }

    /**
     * Assigns every argument directly, including the inherited id, scope and modifiedAt.
     * Collections are kept by reference. customFields must be non-null because its entries are
     * copied one by one into the inherited map.
     */
    public NotificationConfig(
            int id,
            int scopeId,
            String modifiedAt,
            String title,
            String message,
            String activeFrom,
            String activeUntil,
            String dayTimeFrom,
            String dayTimeUntil,
            String notificationType,
            String rangeType,
            int maxNotificationsNumber,
            boolean isInfiniteNotifications,
            int dwellTimeInMinutes,
            int duration,
            String targetDeviceOs,
            String triggerType,
            Collection<NotificationConfigBeaconLink> beacons,
            Collection<NotificationConfigVenueLink> venues,
            NotificationConfigVenueOfferLink offer,
            Collection<NotificationLocation> locations,
            Map<String, String> customFields) {
        this();
        this.id = id;
        this.setScopeId(scopeId);
        this.modifiedAt = modifiedAt;
        this.mTitle = title;
        this.mMessage = message;
        this.mActiveFrom = activeFrom;
        this.mActiveUntil = activeUntil;
        this.mDayTimeFrom = dayTimeFrom;
        this.mDayTimeUntil = dayTimeUntil;
        this.mNotificationType = notificationType;
        this.mRangeType = rangeType;
        this.mMaxNotificationsNumber = maxNotificationsNumber;
        this.mInfiniteNotifications = isInfiniteNotifications;
        this.mDwellTimeInMinutes = dwellTimeInMinutes;
        this.mDuration = duration;
        this.mTargetDeviceOs = targetDeviceOs;
        this.mTriggerType = triggerType;
        this.mBeaconLinks = beacons;
        this.mVenueLinks = venues;
        this.mOfferLink = offer;
        this.mLocations = locations;
        for (Map.Entry<String, String> customField : customFields.entrySet()) {
            this.customFields.put(customField.getKey(), customField.getValue());
        }
    }

    public String getActiveFrom() {
        return mActiveFrom;
    }

    public String getActiveUntil() {
        return mActiveUntil;
    }

    public Collection<NotificationConfigBeaconLink> getBeaconLinks() {
        return mBeaconLinks;
    }

    public List<Beacon> getBeacons() {
        return mBeacons;
    }

    public String getDayTimeFrom() {
        return mDayTimeFrom;
    }

    public String getDayTimeUntil() {
        return mDayTimeUntil;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Uses int arithmetic: 5 minutes gives 5 * 60 * 1000 = 300000 ms, and values above 35791
     * minutes overflow int.
     */
    public int getDwellTimeInMillis() {
        return getDwellTimeInMinutes() * 60 * 1000;
    }

    public int getDwellTimeInMinutes() {
        return mDwellTimeInMinutes;
    }

    public Collection<NotificationLocation> getLocations() {
        return mLocations;
    }

    public int getMaxNotificationsNumber() {
        return mMaxNotificationsNumber;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getNotificationType() {
        return mNotificationType;
    }

    public NotificationConfigVenueOfferLink getOfferLink() {
        return mOfferLink;
    }

    public String getRangeType() {
        return mRangeType;
    }

    public String getTargetDeviceOs() {
        return mTargetDeviceOs;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTriggerType() {
        return mTriggerType;
    }

    public Collection<NotificationConfigVenueLink> getVenueLinks() {
        return mVenueLinks;
    }

    public VenueOffer getVenueOffer() {
        return mVenueOffer;
    }

    public List<Venue> getVenues() {
        return mVenues;
    }

    public boolean isBeaconNotification() {
        return NOTIFICATION_TYPE_BEACON.equals(mNotificationType);
    }

    public boolean isFar() {
        return NOTIFICATION_RANGE_TYPE_FAR.equals(mRangeType);
    }

    public boolean isImmediate() {
        return NOTIFICATION_RANGE_TYPE_IMMEDIATE.equals(mRangeType);
    }

    public boolean isInfiniteNotifications() {
        return mInfiniteNotifications;
    }

    public boolean isNear() {
        return NOTIFICATION_RANGE_TYPE_NEAR.equals(mRangeType);
    }

    public boolean isOfferNotification() {
        return NOTIFICATION_TYPE_OFFER.equals(mNotificationType);
    }

    public boolean isTriggerTypeDwell() {
        return NOTIFICATION_TRIGGER_TYPE_ZONE_DWELL.equals(mTriggerType);
    }

    /**
     * Enter and exit each accept both the beacon range form and the zone form of the trigger.
     */
    public boolean isTriggerTypeEnter() {
        return NOTIFICATION_TRIGGER_TYPE_BEACON_ENTER.equals(mTriggerType) ||
                NOTIFICATION_TRIGGER_TYPE_ZONE_ENTER.equals(mTriggerType);
    }

    public boolean isTriggerTypeExit() {
        return NOTIFICATION_TRIGGER_TYPE_BEACON_EXIT.equals(mTriggerType) ||
                NOTIFICATION_TRIGGER_TYPE_ZONE_EXIT.equals(mTriggerType);
    }

    public boolean isVenueNotification() {
        return NOTIFICATION_TYPE_VENUE.equals(mNotificationType);
    }

    /**
     * Hook from OnGsonDeserialization; it delegates back-link resolution to
     * BaseEntityKt.resolveBackLinks.
     */
    @Override
    public void onDeserialized() {
        BaseEntityKt.resolveBackLinks(this);
    }

    public void setVenueOffer(final VenueOffer venueOffer) {
        mVenueOffer = venueOffer;
    }

    /**
     * Source retention discards this empty annotation at compile time, so it has no runtime
     * effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Properties {
    }
}
