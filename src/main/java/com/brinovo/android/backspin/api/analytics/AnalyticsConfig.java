package com.brinovo.android.backspin.api.analytics;

import android.content.Context;

import com.brinovo.android.backspin.common.config.GlobalConfig;

import dispatcher.AnalyticsDispatcher;

/**
 * Configuration of the analytics log functionality.
 */
public class AnalyticsConfig {

    private Context context;
    private GlobalConfig config;

    public AnalyticsConfig(Context context, GlobalConfig config) {
        // Keeps only the application context, so this config does not hold an Activity alive. The
        // uploader lookup in setSendInterval uses it.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    /**
     * Disable collecting of analytics data.
     *
     * @return current {@link AnalyticsConfig} instance
     */
    public AnalyticsConfig disable() {
        config.getAnalyticsEnabled().setValue(false);
        return this;
    }

    /**
     * Disable privacy mode of analytics data collection.
     *
     * @return current {@link AnalyticsConfig} instance
     */

    public AnalyticsConfig disablePrivacy() {
        config.getAnalyticsPrivacyModeEnabled().setValue(false);
        return this;
    }

    /**
     * Enable collecting of analytics data.
     *
     * @return current {@link AnalyticsConfig} instance
     */
    public AnalyticsConfig enable() {
        config.getAnalyticsEnabled().setValue(true);
        return this;
    }

    /**
     * Enable privacy mode of analytics data collection.
     *
     * @return current {@link AnalyticsConfig} instance
     */

    public AnalyticsConfig enablePrivacy() {
        config.getAnalyticsPrivacyModeEnabled().setValue(true);
        return this;
    }

    /**
     * Get the interval in which the collected analytics data are sent.
     *
     * @return the interval in milliseconds.
     */
    public long getSendInterval() {
        // The stored interval is in seconds (double). It is converted to milliseconds and the
        // fraction is cut off, e.g. 2.5 s gives 2500 ms.
        return (long) (config.getAnalyticsUploadInterval().getValue() * 1000.0);
    }

    /**
     * Check if analytics data collection is enabled.
     *
     * @return true if analytics data collection is enabled, otherwise false.
     */
    public boolean isEnabled() {
        return config.getAnalyticsEnabled().getValue();
    }

    /**
     * Check if privacy mode of analytics data collection is enabled.
     *
     * @return true if privacyMode enabled, otherwise false.
     */

    public boolean isPrivacyEnabled() {
         return config.getAnalyticsPrivacyModeEnabled().getValue();
    }

    /**
     * Set the interval in which the SDK sends collected analytics data.
     *
     * @param millis the interval in milliseconds.
     * @return current {@link AnalyticsConfig} instance
     */
    public AnalyticsConfig setSendInterval(long millis) {
        // Stored as seconds, e.g. 1500 ms is saved as 1.5. The uploader for this context is also
        // given the value in milliseconds.
        config.getAnalyticsUploadInterval().setValue(millis / 1000.0);
        AnalyticsDispatcher.getInstance(context).setInterval(millis);
        return this;
    }

    /**
     * Disable collecting of analytics data for a specific feature.
     *
     * @param type log type for collecting analytics data.
     * @return current {@link AnalyticsConfig} instance
     */

    public AnalyticsConfig disable(String type) {
        // Changes the collection held by the config value in place; setValue is not called.
        config.getAnalyticsTypesDisabled().getValue().add(type);
        return this;
    }

    /**
     * Enable collecting of analytics data for a specific feature.
     *
     * @param type log type for collecting analytics data.
     * @return current {@link AnalyticsConfig} instance
     */

    public AnalyticsConfig enable(String type) {
        config.getAnalyticsTypesDisabled().getValue().remove(type);
        return this;
    }

    /**
     * Check if analytics data collection is enabled for a specific feature.
     *
     * @return true if analytics data collection is enabled, otherwise false.
     */

    public boolean isEnabled(String type) {
        // Checks only the per-type list; the global switch read by isEnabled() is not consulted.
        return !config.getAnalyticsTypesDisabled().getValue().contains(type);
    }
}
