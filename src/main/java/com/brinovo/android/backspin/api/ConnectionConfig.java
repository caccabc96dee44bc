package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.api.user.User;
import com.brinovo.android.backspin.api.user.UserImpl;
import com.brinovo.android.backspin.common.config.ConnectionConfigInternal;
import com.brinovo.android.backspin.common.network.url.BackspinServerType;

import java.util.List;

/**
 * <p>
 * Configuration object used to connect to the Backspin backend. The {@link ConnectionConfig}
 * is constructed with {@link ConnectionConfig#ConnectionConfig(String, String)}. The user
 * can be set via the {@link ConnectionConfig#setUser(User)} setter.
 * </p>
 * <p>
 * Via the include* methods, different optional entities can be loaded.
 * </p>
 */

public class ConnectionConfig {

    /**
     * Package-private. All state lives here, and every public method delegates to it.
     */
    ConnectionConfigInternal internalConfig;

    /**
     * @param authKey The auth key
     * @param serverName The name of the server instance Backspin is running on
     * @param serverUrl The URL Backspin is running on
     */
    public ConnectionConfig(String authKey, String serverName, String serverUrl) {
        internalConfig = new ConnectionConfigInternal(authKey, serverName, serverUrl);
    }

    /**
     * @param authKey The auth key
     * @param url Backspin Server URL
     */
    public ConnectionConfig(String authKey, String url) {
        // A bare URL is filed under the CUSTOM server type's name.
        internalConfig = new ConnectionConfigInternal(authKey, BackspinServerType.CUSTOM.getName(), url);
    }

    /**
     * @param authKey The auth key
     * @param backspinServerType The BackspinServerType to connect to
     */
    public ConnectionConfig(String authKey, BackspinServerType backspinServerType) {
        internalConfig = new ConnectionConfigInternal(authKey, backspinServerType);
    }

    /**
     * @return The current set authKey
     */
    public String getAuthKey() {
        return internalConfig.getAuthKey();
    }

    /**
     * @return The HTTP timeout in milliseconds
     */
    public int getHttpClientTimeoutMillis() {
        return internalConfig.getHttpClientTimeoutMillis();
    }

    /**
     * @return The language used to load content provided by the api
     */
    public String getLanguage() {
        return internalConfig.getLanguage();
    }

    /**
     * @return The classes of entities which will be loaded from the backend
     */
    public List<Class> getTypesOfInterest() {
        return internalConfig.getTypesOfInterest();
    }

    /**
     * @return the set url
     */
    public String getUrl() {
        return internalConfig.getBackspinRestUrl();
    }

    /**
     * Returns the host, whereas getUrl returns the REST endpoint URL.
     */
    public String getUrlWithoutRest() {
        return internalConfig.getHost();
    }

    /**
     * @return The set user info
     */
    public User getUser() {
        return internalConfig.getUser();
    }

    /**
     * Enable the loading of {@link Beacon} entities
     * @return This instance for chaining purposes
     */
    public ConnectionConfig includeBeacons() {
        // Include calls accumulate. This class offers no way to remove an entity type once
        // included.
        internalConfig.includeBeacons();
        return this;
    }

    /**
     * Enable the loading of {@link Level} entities
     * @return This instance for chaining purposes
     */
    public ConnectionConfig includeLevels() {
        internalConfig.includeLevels();
        return this;
    }

    /**
     * Enable the loading of {@link NavigationGraph} entities
     * @return This instance for chaining purposes
     */
    public ConnectionConfig includeNavigationGraphs() {
        internalConfig.includeNavigationGraphs();
        return this;
    }

    /**
     * Enable the loading of {@link NotificationConfig} entities
     * @return This instance for chaining purposes
     */
    public ConnectionConfig includeNotificationConfigs() {
        internalConfig.includeNotificationConfigs();
        return this;
    }

    /**
     * Enable the loading of {@link VenueCategory} entities
     * @return This instance for chaining purposes
     */
    public ConnectionConfig includeVenueCategories() {
        internalConfig.includeVenueCategories();
        return this;
    }

    /**
     * Enable the loading of {@link VenueOffer} entities
     * @return This instance for chaining purposes
     */
    public ConnectionConfig includeVenueOffers() {
        internalConfig.includeVenueOffers();
        return this;
    }

    /**
     * Enable the loading of {@link Venue} entities
     * @return This instance for chaining purposes
     */
    public ConnectionConfig includeVenues() {
        internalConfig.includeVenues();
        return this;
    }

    /**
     * Set the HTTP timeout in milliseconds
     * @return This instance for chaining purposes
     */
    public ConnectionConfig setHttpClientTimeoutMillis(int timeout) {
        // Milliseconds, passed on without range checks here.
        internalConfig.setHttpClientTimeoutMillis(timeout);
        return this;
    }

    /**
     * Set the language which shall be used to load content.
     * @param language The language code
     * @return This instance for chaining purposes
     */
    public ConnectionConfig setLanguage(String language) {
        internalConfig.setLanguage(language);
        return this;
    }

    /**
     * Set the target type used for the communication with the Backspin backend
     * @return This instance for chaining purposes
     */
    public ConnectionConfig setUrlType(BackspinServerType backspingServerType) {
        // Replaces both the server name and the URL given to the constructor. The auth key is left
        // as it was.
        internalConfig.setServerName(backspingServerType.getName());
        internalConfig.setServerUrl(backspingServerType.getAddress());
        return this;
    }

    /**
     * Set the user object associated to the client
     * @return This instance for chaining purposes
     */
    public ConnectionConfig setUser(User user) {
        // Only UserImpl is accepted. Any other User implementation throws ClassCastException,
        // while null passes through the cast.
        internalConfig.setUser((UserImpl) user);
        return this;
    }
}
