/*
 * Groups the collections that Gson reads from one scope payload: beacons, levels, navigation
 * graphs, notification configs, venue categories, venues and venue offers, each under its own JSON
 * key. The getters return the held collection objects themselves, so any change made through them
 * affects this instance. toString summarizes the payload by item counts only.
 */
package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseModel;
import com.brinovo.android.backspin.common.model.collection.Beacons;
import com.brinovo.android.backspin.common.model.collection.Levels;
import com.brinovo.android.backspin.common.model.collection.NavigationGraphs;
import com.brinovo.android.backspin.common.model.collection.NotificationConfigs;
import com.brinovo.android.backspin.common.model.collection.VenueCategories;
import com.brinovo.android.backspin.common.model.collection.VenueOffers;
import com.brinovo.android.backspin.common.model.collection.Venues;
import com.google.gson.annotations.SerializedName;

public class RootScopeData extends BaseModel {

    /**
     * Each collection starts empty, and Gson builds the object through its no-arg constructor. As
     * a result, a payload that omits a key leaves an empty collection rather than null.
     */
    @SerializedName("beacons")
    private Beacons mBeacons = new Beacons();
    @SerializedName("levels")
    private Levels mLevels = new Levels();
    @SerializedName("navigationGraphDTOs")
    private NavigationGraphs mNavigationGraphs = new NavigationGraphs();
    @SerializedName("notificationConfigs")
    private NotificationConfigs mNotificationConfigs = new NotificationConfigs();
    @SerializedName("venueCategories")
    private VenueCategories mVenueCategories = new VenueCategories();
    @SerializedName("venues")
    private Venues mVenues = new Venues();
    @SerializedName("venueOffers")
    private VenueOffers mVenueOffers = new VenueOffers();

    public Beacons getBeacons() {
        return mBeacons;
    }

    public Levels getLevels() {
        return mLevels;
    }

    public NavigationGraphs getNavigationGraphs() {
        return mNavigationGraphs;
    }

    public NotificationConfigs getNotificationConfigs() {
        return mNotificationConfigs;
    }

    public VenueCategories getVenueCategories() {
        return mVenueCategories;
    }

    public VenueOffers getVenueOffers() {
        return mVenueOffers;
    }

    public Venues getVenues() {
        return mVenues;
    }

    @Override
    public String toString() {
        // A key sent with an explicit null still sets that field to null, hence each guard
        // printing NULL instead of a count. For example, two beacons and no venues key give
        // Beacons=2 and Venues=0.
        return "ClientData{" +
                "Beacons=" + (mBeacons != null? mBeacons.getItems().size():"NULL") +
                ", Levels=" + (mLevels != null? mLevels.getItems().size():"NULL") +
                ", NavigationGraphs=" + (mNavigationGraphs != null? mNavigationGraphs.getItems().size():"NULL") +
                ", NotificationConfigs=" + (mNotificationConfigs != null? mNotificationConfigs.getItems().size():"NULL") +
                ", VenueCategories=" + (mVenueCategories != null? mVenueCategories.getItems().size():"NULL") +
                ", Venues=" + (mVenues != null? mVenues.getItems().size():"NULL") +
                ", VenueOffers=" + (mVenueOffers != null? mVenueOffers.getItems().size():"NULL") +
                '}';
    }
}
