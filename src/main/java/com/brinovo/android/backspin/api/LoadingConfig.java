package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.common.config.LoadingConfigInternal;

import java.util.List;

/**
 * <p>
 * Configuration object used to load a venue from the Backspin backend. The {@link LoadingConfig}
 * is constructed with {@link LoadingConfig#LoadingConfig()}.
 * </p>
 * <p>
 * Via the include* methods, different optional entities can be loaded.
 * </p>
 */

public class LoadingConfig {

    /**
     * Created eagerly, so the no-arg constructor yields a usable config. Includes only accumulate;
     * nothing here removes one.
     */
    LoadingConfigInternal internalConfig = new LoadingConfigInternal();

    /**
     * @return The classes of entities which will be loaded from the backend
     */
    public List<Class> getTypesOfInterest() {
        return internalConfig.getTypesOfInterest();
    }

    /**
     * Enable the loading of {@link Beacon} entities
     */
    public LoadingConfig includeBeacons() {
        // Each include returns this, so calls can be chained in any order.
        internalConfig.includeBeacons();
        return this;
    }

    /**
     * Enable the loading of {@link Level} entities
     */
    public LoadingConfig includeLevels() {
        internalConfig.includeLevels();
        return this;
    }

    /**
     * Enable the loading of {@link NavigationGraph} entities
     */
    public LoadingConfig includeNavigationGraphs() {
        internalConfig.includeNavigationGraphs();
        return this;
    }

    /**
     * Enable the loading of {@link NotificationConfig} entities
     */
    public LoadingConfig includeNotificationConfigs() {
        internalConfig.includeNotificationConfigs();
        return this;
    }

    /**
     * Enable the loading of {@link VenueCategory} entities
     */
    public LoadingConfig includeVenueCategories() {
        internalConfig.includeVenueCategories();
        return this;
    }

    /**
     * Enable the loading of {@link VenueOffer} entities
     */
    public LoadingConfig includeVenueOffers() {
        internalConfig.includeVenueOffers();
        return this;
    }

    /**
     * Enable the loading of {@link Venue} entities
     */
    public LoadingConfig includeVenues() {
        internalConfig.includeVenues();
        return this;
    }
}
