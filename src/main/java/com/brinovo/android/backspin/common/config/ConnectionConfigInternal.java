/*
 * Holds one backend's connection settings: auth key, server name and host URL, language, HTTP
 * timeout, an optional user, and a loading config that decides which data types are fetched and
 * whether assets sync. Most setters return this for chaining, and the include and synchronize
 * methods forward to the owned loading config. URLs are built by appending fixed paths to the
 * host. A connection identifier joins server name, language and auth key.
 */
package com.brinovo.android.backspin.common.config;

import com.brinovo.android.backspin.api.user.UserImpl;
import com.brinovo.android.backspin.common.network.url.BackspinServerType;

import java.util.List;
import java.util.Locale;

public class ConnectionConfigInternal {
    public static final int DEFAULT_HTTP_CLIENT_TIMEOUT_MILLIS = 5000;
    private String mAuthKey;
    private UserImpl mUser;
    private String mServerUrl;
    private String mLanguage;
    private int mHttpClientTimeoutMillis;
    private String mServerName;
    /**
     * Created per config and never replaced, so include calls accumulate in it for this config's
     * lifetime.
     */
    private LoadingConfigInternal mLoadingConfig = new LoadingConfigInternal();

    @SuppressWarnings("WeakerAccess")
    public ConnectionConfigInternal(final String authKey, final BackspinServerType backspinServerType) {
        // Copies name and address from the server type, then applies the same defaults as the
        // other constructor.
        this(authKey, backspinServerType.getName(), backspinServerType.getAddress());
    }

    @SuppressWarnings("WeakerAccess")
    public ConnectionConfigInternal(final String authKey, final String serverName, final String serverUrl) {
        mAuthKey = authKey;
        mServerName = serverName;
        mServerUrl = serverUrl;

        // Defaults to the device locale's language code, such as en, captured once here; later
        // locale changes are not picked up.
        setLanguage(Locale.getDefault().getLanguage());
        setHttpClientTimeoutMillis(DEFAULT_HTTP_CLIENT_TIMEOUT_MILLIS);
    }

    @SuppressWarnings("WeakerAccess")
    public String getAuthKey() {
        return mAuthKey;
    }

    /**
     * Gives you the url of the backspin rest api.
     * <p>
     * It is something like <i>http://example.com/backspin-backend/rest/</i>
     *
     * @return the rest api url of Backspin
     */
    public String getBackspinRestUrl() {
        return getBackspinUrl() + "rest/";
    }

    public String getBackspinUrl() {
        // A host ending in a slash would yield a double slash before backspin-backend.
        return getHost() + "/backspin-backend/";
    }

    public String getConnectionIdentifier() {
        // Uses the current language, so calling setLanguage changes the identifier.
        return getConnectionIdentifier(getServerName(), this.mLanguage, mAuthKey);
    }

    public String getHost() {
        return mServerUrl;
    }

    /**
     * Returns the timeout for HTTP client in milliseconds.
     * The default is {@link #DEFAULT_HTTP_CLIENT_TIMEOUT_MILLIS}.
     *
     * @return The timeout in milliseconds
     */
    public int getHttpClientTimeoutMillis() {
        return mHttpClientTimeoutMillis;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public LoadingConfigInternal getLoadingConfig() {
        return mLoadingConfig;
    }

    public String getServerName() {
        return mServerName;
    }

    /**
     * Returns the loading config's live list, so additions through it count as includes.
     */
    public List<Class> getTypesOfInterest() {
        return mLoadingConfig.getTypesOfInterest();
    }

    public UserImpl getUser() {
        return mUser;
    }

    public void includeBeacons() {
        mLoadingConfig.includeBeacons();
    }

    public void includeLevels() {
        mLoadingConfig.includeLevels();
    }

    public void includeNavigationGraphs() {
        mLoadingConfig.includeNavigationGraphs();
    }

    public void includeNotificationConfigs() {
        mLoadingConfig.includeNotificationConfigs();
    }

    public void includeVenueCategories() {
        mLoadingConfig.includeVenueCategories();
    }

    public void includeVenueOffers() {
        mLoadingConfig.includeVenueOffers();
    }

    public void includeVenues() {
        mLoadingConfig.includeVenues();
    }

    public boolean isAssetsSynchronizationEnabled() {
        return mLoadingConfig.isAssetsSynchronizationEnabled();
    }

    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public ConnectionConfigInternal setHttpClientTimeoutMillis(int httpClientTimeoutMillis) {
        mHttpClientTimeoutMillis = httpClientTimeoutMillis;
        return this;
    }

    public ConnectionConfigInternal setLanguage(String language) {
        this.mLanguage = language;
        return this;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ConnectionConfigInternal setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ConnectionConfigInternal setUser(UserImpl user) {
        mUser = user;
        return this;
    }

    public void synchronizeAssets(boolean enabled) {
        mLoadingConfig.synchronizeAssets(enabled);
    }

    public static String getConnectionIdentifier(String serverName, String language, String authKey) {
        // Example: server prod, language en, key k gives prod-en-k; a null part appears as the
        // text null.
        return serverName + "-" + language + "-" + authKey;
    }
}
