/*
 * Records which model types should be loaded and whether asset synchronization is on, defaulting
 * to sync enabled and an empty type list. Each include method appends one class. isTypeOfInterest
 * treats an empty list as interest in every type.
 */
package com.brinovo.android.backspin.common.config;

import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.navigation.Level;
import com.brinovo.android.backspin.common.model.navigation.NavigationGraph;
import com.brinovo.android.backspin.common.model.notification.NotificationConfig;
import com.brinovo.android.backspin.common.model.venue.Venue;
import com.brinovo.android.backspin.common.model.venue.VenueCategory;
import com.brinovo.android.backspin.common.model.venue.VenueOffer;

import java.util.LinkedList;
import java.util.List;

public class LoadingConfigInternal {

    private static final boolean DEFAULT_SYNC_ASSETS = true;

    private boolean mSyncAssets;

    /**
     * Calling an include twice adds a duplicate entry; lookups by contains are unaffected.
     */
    private List<Class> mTypesOfInterest = new LinkedList<>();


    public LoadingConfigInternal() {
        this.synchronizeAssets(DEFAULT_SYNC_ASSETS);
    }

    private void includeObjectOfInterest(Class typeOfInterest) {
        mTypesOfInterest.add(typeOfInterest);
    }

    public List<Class> getTypesOfInterest() {
        return mTypesOfInterest;
    }

    public void includeBeacons() {
        includeObjectOfInterest(Beacon.class);
    }

    public void includeLevels() {
        includeObjectOfInterest(Level.class);
    }

    public void includeNavigationGraphs() {
        includeObjectOfInterest(NavigationGraph.class);
    }

    public void includeNotificationConfigs() {
        includeObjectOfInterest(NotificationConfig.class);
    }

    public void includeVenueCategories() {
        includeObjectOfInterest(VenueCategory.class);
    }

    public void includeVenueOffers() {
        includeObjectOfInterest(VenueOffer.class);
    }

    public void includeVenues() {
        includeObjectOfInterest(Venue.class);
    }

    public boolean isAssetsSynchronizationEnabled() {
        return mSyncAssets;
    }

    public <T> boolean isTypeOfInterest(Class<T> type) {
        // Example: with no includes any class returns true; after includeBeacons only Beacon.class
        // does.
        return (mTypesOfInterest.isEmpty() || mTypesOfInterest.contains(type));
    }

    public void synchronizeAssets(boolean enabled) {
        mSyncAssets = enabled;
    }
}
