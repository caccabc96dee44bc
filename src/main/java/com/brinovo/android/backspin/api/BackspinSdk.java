/*
 * Static facade over one shared BackspinModules instance and the root venue whose data the modules
 * currently use. init or initRootVenue builds the modules, Data.load fetches or reuses stored
 * root-scope data and then switches the root venue and restarts modules, and finish tears both
 * down. Nested classes group the public calls by area and all read the same two static fields, so
 * most calls first check initialization and, where stored scope data is needed, a loaded root
 * venue. Asynchronous getters map entities to models on an AsyncTask thread and post success to
 * the main thread. Changes that affect running modules use a stop, change, restart cycle that
 * remembers which of scan, position and notification were running.
 */
package com.brinovo.android.backspin.api;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.brinovo.android.backspin.analytics.model.AnalyticsEvent;
import com.brinovo.android.backspin.api.analytics.AnalyticsConfig;
import com.brinovo.android.backspin.api.navigation.NavigationConfig;
import com.brinovo.android.backspin.api.navigation.NavigationTask;
import com.brinovo.android.backspin.api.position.PositionConfig;
import com.brinovo.android.backspin.api.scan.ScanConfig;
import com.brinovo.android.backspin.api.scan.ScanFrequency;
import com.brinovo.android.backspin.api.sensor.SensorConfig;
import com.brinovo.android.backspin.api.user.User;
import com.brinovo.android.backspin.api.user.UserImpl;
import com.brinovo.android.backspin.api.utils.EntityModelMappingKt;
import com.brinovo.android.backspin.assets.model.Asset;
import com.brinovo.android.backspin.assets.model.AssetPosition;
import com.brinovo.android.backspin.assets.model.ZoneAlarm;
import com.brinovo.android.backspin.assets.model.ZoneAlert;
import com.brinovo.android.backspin.assets.watcher.AssetWatcher;
import com.brinovo.android.backspin.common.config.ConfigurationManagerKt;
import com.brinovo.android.backspin.common.config.DataConfig;
import com.brinovo.android.backspin.common.config.LoadingConfigInternal;
import com.brinovo.android.backspin.common.config.PositioningConfig;
import com.brinovo.android.backspin.common.config.RootVenueMembers;
import com.brinovo.android.backspin.common.config.RootVenueMembersKt;
import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.exception.AlreadyInitializedError;
import com.brinovo.android.backspin.common.exception.NoRootVenueLoadedException;
import com.brinovo.android.backspin.common.exception.NotInitializedError;
import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.Link;
import com.brinovo.android.backspin.common.model.ObjectReference;
import com.brinovo.android.backspin.common.model.navigation.Level;
import com.brinovo.android.backspin.common.model.navigation.NavigationGraph;
import com.brinovo.android.backspin.common.model.navigation.Region;
import com.brinovo.android.backspin.common.model.notification.NotificationConfig;
import com.brinovo.android.backspin.common.model.notification.NotificationConfigBeaconLink;
import com.brinovo.android.backspin.common.model.notification.NotificationConfigVenueLink;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.venue.RootVenue;
import com.brinovo.android.backspin.common.model.venue.Venue;
import com.brinovo.android.backspin.common.model.venue.VenueCategory;
import com.brinovo.android.backspin.common.model.venue.VenueCategoryLink;
import com.brinovo.android.backspin.common.model.venue.VenueLocation;
import com.brinovo.android.backspin.common.model.venue.VenueOffer;
import com.brinovo.android.backspin.common.model.venue.VenueOfferLink;
import com.brinovo.android.backspin.common.utils.GsonUtil;
import com.brinovo.android.backspin.common.utils.android.BackgroundDetector;
import com.brinovo.android.backspin.common.utils.android.BluetoothUtil;
import com.brinovo.android.backspin.common.utils.android.ResourceUtil;
import com.brinovo.android.backspin.common.utils.usecase.UseCase;
import com.brinovo.android.backspin.data.entities.AppRegistrationEntity;
import com.brinovo.android.backspin.data.entities.AssetEntity;
import com.brinovo.android.backspin.data.entities.BeaconEntity;
import com.brinovo.android.backspin.data.entities.LevelEntity;
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity;
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity;
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity;
import com.brinovo.android.backspin.data.entities.VenueEntity;
import com.brinovo.android.backspin.data.entities.VenueOfferEntity;
import com.brinovo.android.backspin.notification.NotificationModule;
import com.brinovo.android.backspin.notification.listener.NotificationListener;
import com.brinovo.android.backspin.position.listener.PositionUpdateListener;
import com.brinovo.android.backspin.position.model.PositionFilterZone;
import com.brinovo.android.backspin.position.model.PositionFilterZones;
import com.brinovo.android.backspin.position.model.PositionKt;
import com.brinovo.android.backspin.position.model.PositionZoneFiltering;
import com.brinovo.android.backspin.proximity.watcher.ProximityWatcher;
import com.brinovo.android.backspin.scan.listener.RawScanUpdateListener;
import com.brinovo.android.backspin.scan.listener.ScanUpdateListener;
import com.brinovo.android.backspin.sensor.abstracts.BaseSensor;
import com.brinovo.android.backspin.sensor.abstracts.SensorObserver;
import com.brinovo.android.backspin.sensor.abstracts.SensorReader;
import com.brinovo.android.backspin.subscriptions.BaseEvent;
import com.brinovo.android.backspin.subscriptions.EventListener;
import com.brinovo.android.backspin.subscriptions.EventScope;
import com.brinovo.android.backspin.subscriptions.EventScopeImpl;
import com.brinovo.android.backspin.subscriptions.EventScopes;
import com.brinovo.android.backspin.subscriptions.EventsKt;
import com.brinovo.android.backspin.subscriptions.GsonParser;
import com.brinovo.android.backspin.subscriptions.Stomp;
import com.brinovo.android.backspin.subscriptions.Subscription;
import com.brinovo.android.backspin.subscriptions.Subscriptions;
import com.brinovo.android.backspin.zone.watcher.ZoneWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import dravenia.AssetZoneUseCase;
import dravenia.AssetsUseCase;
import dravenia.GetBeaconsUseCase;
import dravenia.RootScopeLevelsUseCase;
import dravenia.NavigationGraphsUseCase;
import dravenia.NotificationConfigsUseCase;
import usecase.GetRootVenuesUseCase;
import dravenia.VenueCategoriesUseCase;
import dravenia.VenueOffersUseCase;
import usecase.GetVenueOffersUseCase;
import dravenia.VenuesUseCase;
import dravenia.RootScopeVenuesUseCase;
import dravenia.AssetZoneAlarmUseCase;
import usecase.GetAssetZoneAlertsUseCase;

import lorrinex.AssetMappings;

import di.ServiceProvider;

import static com.brinovo.android.backspin.api.utils.EntityModelMappingKt.toModel;
import static com.brinovo.android.backspin.common.utils.android.ThreadUtilKt.runOnMainThread;

public final class BackspinSdk {

    /**
     * Shared module container; null means not initialized. init and initRootVenue set it, finish
     * clears it, and isInitialized and both throw...IfNecessary guards read it to decide whether a
     * call may proceed.
     */
    private static BackspinModules modules;
    /**
     * Root venue whose stored data the modules use. It is null until loadRootVenue completes or
     * initRootVenue finds stored data, and finish resets it. Most Data getters without a scope id
     * take its own scope id as the default scope.
     */
    private static RootVenue rootVenue;

    /**
     * Removes all stored root scope data within the SDK and finishes the SDK.
     * The SDK has to be initialized before calling this method.
     */
    public synchronized static void clean() {
        // The data module is cleaned before finish runs, because finish sets modules to null and
        // afterwards there would be no data module left to clean.
        throwNotInitializedExceptionIfNecessary();
        modules.getDataModule().clean();
        finish();
    }

    /**
     * Stops only the modules the caller recorded as running, so the same three flags can be handed
     * to startModules afterwards to restore exactly that set. The assets module is stopped in
     * every case; startModules restarts it only when a user token is present.
     */
    private static void stopModules(boolean wasScanStarted, boolean wasPositionStarted, boolean wasNotificationStarted) {
        if(wasScanStarted) Scan.stop();
        if(wasPositionStarted) Position.stop();
        if(wasNotificationStarted) Notification.stop();
        modules.getAssetsModule().stop();
    }

    /**
     * Will clean up all modules and all resources.
     * No modules will be left in any of their states.
     * This will not delete the stored root scope data.
     * For deleting the root scope data it is necessary to use the clean() method.
     */
    public synchronized static void finish() {
        // Returning early when not initialized lets init and initRootVenue call finish
        // unconditionally before building new modules.
        if (modules == null) return;
        modules.finish();
        // Clearing both fields after modules.finish makes isInitialized false and means the next
        // init starts with no root venue, so root-venue getters throw until a load completes.
        modules = null;
        rootVenue = null;
    }

    /**
     * No check is made here, so the result is null before init and after finish; the nested-class
     * methods that call this without a guard depend on the SDK being initialized.
     */
    public static BackspinModules getModules() {
        return modules;
    }

    /**
     * Initializes the SDK using the given {@param context}, {@param config} and {@param rootVenuesLoadedListener}.
     * After successful initialization the listener receives the list of available root venues.
     *
     * @param context          "The Context is a reference to the currently running application/activity"
     *                         as android documentation describes.
     * @param config           should be used to specify the server url and the credentials.
     * @param rootVenuesLoadedListener {@link RootVenuesLoadedListener}
     */
    public synchronized static void init(final Context context, final ConnectionConfig config, final RootVenuesLoadedListener rootVenuesLoadedListener) {
        // Any existing modules are finished first, so a repeated init replaces the previous state
        // instead of adding to it, and the previously loaded root venue is dropped.
        finish();
        // The DataConfig is derived from the connection config and also carries the list of root
        // venue members to skip when loading, built by getMembersToIgnore.
        modules = new BackspinModules(context, createDataConfig(config));
        // The callback calls the listener directly from the use case callback, without the
        // AsyncTask and main-thread step that Data.getRootVenues(listener) adds.
        modules.getDataModule().getRootVenues(false, new UseCase.UseCaseCallback<GetRootVenuesUseCase.Response>() {
            @Override
            public void onSuccess(GetRootVenuesUseCase.Response result) {
                // Root venues are mapped with the connection config's url without the REST part,
                // whereas the Data getters read the server url from the stored DataConfig.
                List<RootVenue> venues = EntityModelMappingKt.toModel(result.getRootVenues(), config.getUrlWithoutRest());
                rootVenuesLoadedListener.onRootVenuesLoaded(venues);
            }

            @Override
            public void onError(DataError error) {
                rootVenuesLoadedListener.onError(error);
            }
        });
    }

    /**
     * Initializes the SDK with the specified root scope if its data is already cached.
     * Otherwise the SDK is finished again and false is returned.
     * <p>
     * See {@link BackspinSdk#init(Context, ConnectionConfig, RootVenuesLoadedListener)} to get a list of root venues available
     */
    public synchronized static boolean initRootVenue(Context context, final ConnectionConfig config, int rootVenueId) {

        // Same reset as init: the previous modules and root venue are discarded before new modules
        // are created from the given config.
        finish();
        modules = new BackspinModules(context, createDataConfig(config));

        // The decision rests only on rootScopeDataExists and no callback is involved, so the
        // result is available synchronously when this method returns.
        if(modules.getDataModule().rootScopeDataExists(rootVenueId)) {
            // Data.getRootVenue searches the stored root venue list by own scope id and yields
            // null when none matches; startModules then only logs a warning, and true is still
            // returned.
            rootVenue = Data.getRootVenue(rootVenueId);
            // All three flags are false, so scan, position and notification stay stopped; only the
            // analytics ids, navigation graphs and, with a user token, the assets module are
            // prepared.
            startModules(false, false, false);
            return true;
        } else {
            // On a cache miss the freshly built modules are finished again, so isInitialized is
            // false after a false return and the caller has to init before doing anything else.
            finish();
            return false;
        }

    }

    /**
     * Initializes the SDK and loads the data of the first available root venue.
     *
     * @param context        "The Context is a reference to the currently running application/activity"
     *                       as android documentation describes.
     * @param config         should be used to specify the server url and the credentials.
     * @param dataLoadedListener notified when the first root venue is loaded or when loading failed.
     */
    public synchronized static void initWithDefaultRootVenue(Context context, ConnectionConfig config, final DataLoadedListener dataLoadedListener) {
        // Chains init with Data.load: when the root venue list arrives, the first entry is loaded
        // and dataLoadedListener receives either the load result or the fetch error.
        BackspinSdk.init(context, config, new RootVenuesLoadedListener() {
            @Override
            public void onError(DataError error) {
                dataLoadedListener.onError(error);
            }

            @Override
            public void onRootVenuesLoaded(List<RootVenue> rootVenues) {
                // The first venue is taken without a size check; for an empty list get(0) throws
                // IndexOutOfBoundsException inside this callback and neither listener method is
                // called.
                RootVenue firstRootVenue = rootVenues.get(0);
                // forceUpdate false becomes lastVersion 1 further down, so stored data for this
                // root venue is reused when it exists instead of being fetched again.
                Data.load(firstRootVenue, false, dataLoadedListener);
            }
        });
    }

    /**
     * Returns true if the SDK is initialized, if not, it will return false.
     */
    public static boolean isInitialized() {
        // Initialization only means the modules exist; a root venue may still be missing, which
        // throwNoRootVenueLoadedExceptionIfNecessary checks separately.
        return modules != null;
    }

    /**
     * Common restart step used after initRootVenue, after a data load and after preset or
     * processing-zone changes. Everything it sets up reads the current root venue or its stored
     * data, which is why it returns early when none is loaded.
     */
    private static void startModules(boolean startScan, boolean startPosition, boolean startNotification) {
        // starting backspin modules requires a loaded root venue
        if(rootVenue == null) {
            Logger.w("modules can not be started - no root venue loaded yet");
            return;
        }

        // analytics needs the account and app id of the app registration
        try {
            // Any exception while reading the registration, for example a null appRegistration or
            // null result, is rethrown as java.lang.Error without the original cause, so this step
            // needs app registration to be finished.
            AppRegistrationEntity appRegistrationEntity = modules.getDataModule().appRegistration;
            modules.getAnalyticsModule().setAccountId(appRegistrationEntity.result.accountId);
            modules.getAnalyticsModule().setAppId(appRegistrationEntity.result.appId);
        } catch (Exception e) {
            throw new Error("app registration not yet finished - analytics module has no app/accountId yet");
        }

        // Analytics events are tagged with the root venue's own scope id; because this runs on
        // every restart, loading another root venue updates the tag.
        modules.getAnalyticsModule().setScopeId(rootVenue.getOwnScopeId());
        // Navigation graphs are regenerated from the current scope's stored data;
        // Data.getNavigationGraphs has already set each region's level link child before the
        // module receives them.
        modules.getNavigationModule().generateGraphs(Data.getNavigationGraphs());


        // Scan restarts only when requested and fine location permission is granted; if permission
        // is missing the scan silently stays stopped while position and notification are still
        // started below.
        if (startScan && ContextCompat.checkSelfPermission(modules.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Scan.start();
        }

        // Position.start reads levels and navigation graph regions of the current scope and the
        // zone filter set by loadProcessingZones, which is null when none was set.
        if(startPosition) {
            Position.start();
        }

        // Notification.start returns at once and reads the notification configs on an AsyncTask
        // thread, so notifications may begin after this method has returned.
        if(startNotification) {
            Notification.start();
        }

        // The assets module is bound to the current root venue and started only when the assets
        // module holds a non-empty user token, as set through setUser or Assets.setUserToken.
        if(!Assets.getUserToken().isEmpty() && rootVenue != null) {
            modules.getAssetsModule().setRootVenue(rootVenue);
            modules.getAssetsModule().start();
        }
    }

    /**
     * The cast means only UserImpl instances are accepted; any other User implementation throws
     * ClassCastException. Assets.setUserToken also requires the SDK to be initialized and rebuilds
     * the event subscriptions.
     */
    public static void setUser(User user) {
        Assets.setUserToken(((UserImpl) user).getToken());
    }

    /**
     * Initialization is checked first, so a caller gets NotInitializedError rather than
     * NoRootVenueLoadedException when both the modules and the root venue are missing.
     */
    public static void throwNoRootVenueLoadedExceptionIfNecessary() {
        throwNotInitializedExceptionIfNecessary();
        if (rootVenue == null) {
            throw new NoRootVenueLoadedException();
        }
    }

    /**
     * Guard used by most nested-class methods before touching modules; it throws
     * NotInitializedError as soon as modules is null.
     */
    public static void throwNotInitializedExceptionIfNecessary() {
        if (!BackspinSdk.isInitialized()) {
            throw new NotInitializedError();
        }
    }

    /**
     * A missing user or a user with a null token yields an empty token string, so DataConfig never
     * receives null here. A non-null user that is not a UserImpl throws ClassCastException at the
     * cast.
     */
    private static DataConfig createDataConfig(ConnectionConfig config) {
        UserImpl user = ((UserImpl) config.getUser());
        String userToken = user != null ? user.getToken() : "";
        if (userToken == null) {
            userToken = "";
        }
        // The last argument is the list of root venue members to skip, derived from the loading
        // config held inside the connection config's internal part.
        return new DataConfig(config.getUrlWithoutRest(), config.getAuthKey(), userToken, config.getLanguage(), config.getHttpClientTimeoutMillis(), getMembersToIgnore(config.internalConfig.getLoadingConfig()));
    }

    /**
     * Turns the loading config's types of interest into an ignore list: each of the seven model
     * types that is not of interest adds its matching member, in the fixed order below. Example:
     * if only Beacon and Level are of interest, the result is VENUES, VENUE_CATEGORIES, OFFERS,
     * NAVIGATION_GRAPH and NOTIFICATIONS.
     */
    private static List<? extends RootVenueMembers> getMembersToIgnore(LoadingConfigInternal loadingConfigInternal) {
        List<RootVenueMembers> membersToIgnore = new ArrayList<>();

        if (!loadingConfigInternal.isTypeOfInterest(Beacon.class)) membersToIgnore.add(RootVenueMembers.BEACONS);
        if (!loadingConfigInternal.isTypeOfInterest(Level.class)) membersToIgnore.add(RootVenueMembers.LEVELS);
        if (!loadingConfigInternal.isTypeOfInterest(Venue.class)) membersToIgnore.add(RootVenueMembers.VENUES);
        if (!loadingConfigInternal.isTypeOfInterest(VenueCategory.class)) membersToIgnore.add(RootVenueMembers.VENUE_CATEGORIES);
        if (!loadingConfigInternal.isTypeOfInterest(VenueOffer.class)) membersToIgnore.add(RootVenueMembers.OFFERS);
        if (!loadingConfigInternal.isTypeOfInterest(NavigationGraph.class)) membersToIgnore.add(RootVenueMembers.NAVIGATION_GRAPH);
        if (!loadingConfigInternal.isTypeOfInterest(NotificationConfig.class)) membersToIgnore.add(RootVenueMembers.NOTIFICATIONS);

        return membersToIgnore;
    }

    /**
     * Subscribe to Backspin System Events.
     */
    public static class Events {
        /**
         * Closes every subscription on the current Subscriptions instance; there is no
         * initialization check, so getModules() must not be null here.
         */
        public static void closeAll() {
            BackspinSdk.getModules().getSubscriptions().closeAll();
        }

        public static <T extends BaseEvent> Subscription subscribe(Class<T> eventType, EventScope eventScope, EventListener<T> eventListener) {
            // The public event class is translated to the type used by the server API; an event
            // class without an entry yields a null apiType, which is passed on unchanged.
            Class apiType = EventsKt.getApiTypeMapping().get(eventType);
            // The scope must be an EventScopeImpl because its path is read after a cast. Each
            // received event is cast unchecked to T before reaching the listener, and the lambda
            // returns null as its result value.
            return BackspinSdk.getModules().getSubscriptions().create(apiType, ((EventScopeImpl) eventScope).getPath(), event -> {
                eventListener.onEventReceived((T) event);
                return null;
            });
        }

        public static <T extends BaseEvent> Subscription subscribe(Class<T> eventType, EventListener<T> eventListener) {
            // Overload that subscribes in the scope returned by EventScopes.all(), so events of
            // this type are received without narrowing by scope.
            return subscribe(eventType, EventScopes.all(), eventListener);
        }
    }

    /**
     * Offers functions to load and access the data of root venues.
     */
    public static abstract class Data {

        /**
         * Get account id
         * @return account id
         */
        public static int getAccountId() {
            // Reads the app registration kept by the data module; unlike startModules, nothing is
            // checked or wrapped here, so a missing registration surfaces as NullPointerException.
            return BackspinSdk.getModules().getDataModule().appRegistration.result.accountId;
        }

        /**
         * Get app id
         * @return app id
         */
        public static int getAppId() {
            // Same source and same absence of checks as getAccountId, returning the app id of the
            // registration result.
            return BackspinSdk.getModules().getDataModule().appRegistration.result.appId;
        }

        /**
         * Get beacon by id
         * @param id - beacon id
         * @return beacon model
         */
        public static Beacon getBeacon(int id) {
            // Synchronous lookup in stored data by id only; the current root venue's scope id is
            // not used, yet a loaded root venue is still required. Returns null when no beacon has
            // this id.
            throwNoRootVenueLoadedExceptionIfNecessary();
            BeaconEntity entity = BackspinSdk.getModules().getDataModule().getBeaconById(id);
            if (entity == null) {
                return null;
            }
            return toModel(entity);
        }

        /**
         * Get beacons in given scope asynchronously
         * @param scopeId       - scope id
         * @param listener      - DataLoadedResultListener
         */
        public static void getBeacons(int scopeId, final DataLoadedResultListener<List<Beacon>> listener) {
            // There is no initialization or root venue check; the scope id is passed through as
            // given. onError calls the listener on whatever thread the use case callback uses,
            // while success is delivered on the main thread.
            BackspinSdk.getModules().getDataModule().getBeacons(scopeId, false, new UseCase.UseCaseCallback<GetBeaconsUseCase.Response>() {
                @Override
                public void onSuccess(final GetBeaconsUseCase.Response result) {
                    // Entity to model mapping is moved off the callback thread, and
                    // runOnMainThread then delivers the list; every asynchronous getter below
                    // follows this same sequence.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<Beacon> beacons = toModel(result.getBeacons());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(beacons);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        /**
         * Get the currently selected root scope (root venue).
         *
         * @return the current root scope (root venue)
         */
        public static RootVenue getCurrentRootVenue() {
            // Returns null when initialized but nothing has been loaded yet, instead of throwing
            // NoRootVenueLoadedException like the other getters.
            throwNotInitializedExceptionIfNecessary();
            return rootVenue;
        }

        /**
         * The initialization check happens inside getDataConfig, so this throws
         * NotInitializedError before init.
         */
        public static String getLanguage() {
            return getDataConfig().getLanguage();
        }

        /**
         * Get level by id
         * @param id - level id
         * @return level model
         */
        public static Level getLevel(int id) {
            // Unlike beacons, a level needs the server url from DataConfig when it is mapped to a
            // model; returns null when no level has this id.
            throwNoRootVenueLoadedExceptionIfNecessary();
            LevelEntity entity = BackspinSdk.getModules().getDataModule().getLevelById(id);
            if (entity == null) {
                return null;
            }
            return toModel(entity, BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
        }

        /**
         * Get level by number
         * @param levelNumber - level number
         * @return level model
         */
        public static Level getLevelByNumber(int levelNumber) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            // The level number is looked up within the current root venue's own scope, so a level
            // with the same number in another root venue is not returned.
            LevelEntity entity = BackspinSdk.getModules().getDataModule().getLevelByNumber(rootVenue.getOwnScopeId(), levelNumber);
            if (entity == null) {
                return null;
            }
            return toModel(entity, BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
        }

        /**
         * Get levels in given scope asynchronously
         * @param scopeId       - scope id
         * @param listener      - DataLoadedResultListener
         */
        public static void getLevels(int scopeId, final DataLoadedResultListener<List<Level>> listener) {
            // Same asynchronous sequence as getBeacons(int, listener); the server url is read from
            // the data module's config on the worker thread when mapping.
            BackspinSdk.getModules().getDataModule().getLevels(scopeId, false, new UseCase.UseCaseCallback<RootScopeLevelsUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final RootScopeLevelsUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<Level> levels = toModel(result.getLevels(), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(levels);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        /**
         * Get navigation graph by id
         * @param id - navigation graph id
         * @return navigation graph model
         */
        public static NavigationGraph getNavigationGraph(int id) {
            // The graph's regions get their level links filled from the levels of the current root
            // venue's own scope, which is used here rather than a scope taken from the graph.
            throwNoRootVenueLoadedExceptionIfNecessary();
            NavigationGraphEntity entity = BackspinSdk.getModules().getDataModule().getNavigationGraphById(id);
            if (entity == null) {
                return null;
            }
            NavigationGraph navigationGraph = toModel(entity);
            // Arrays.asList wraps the single graph so the list-based attachNavigationLevels helper
            // can be reused for one item.
            attachNavigationLevels(rootVenue.getOwnScopeId(), Arrays.asList(navigationGraph));
            return navigationGraph;
        }

        /**
         * Get navigation graphs in given scope asynchronously
         * @param scopeId       - scope id
         * @param listener      - DataLoadedResultListener
         */
        public static void getNavigationGraphs(final int scopeId, final DataLoadedResultListener<List<NavigationGraph>> listener) {
            // Level attachment runs on the worker thread together with mapping, because it reads
            // the scope's levels synchronously from the data module.
            BackspinSdk.getModules().getDataModule().getNavigationGraphs(scopeId, false, new UseCase.UseCaseCallback<NavigationGraphsUseCase.Response>() {
                @Override
                public void onSuccess(final NavigationGraphsUseCase.Response result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<NavigationGraph> navigationGraphs = toModel(result.getNavigationGraphs());
                            attachNavigationLevels(scopeId, navigationGraphs);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(navigationGraphs);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        /**
         * Get notification config by id
         * @param id - notification config id
         * @return notification config model
         */
        public static NotificationConfig getNotificationConfig(int id) {
            // Links are resolved in the config's own scope id, so venues, beacons and the offer
            // are looked up where the config itself lives.
            throwNoRootVenueLoadedExceptionIfNecessary();
            NotificationConfigEntity entity = BackspinSdk.getModules().getDataModule().getNotificationConfigById(id);
            if (entity == null) {
                return null;
            }
            NotificationConfig notificationConfig = toModel(entity);
            attachNotificationLinks(notificationConfig.getScopeId(), Collections.singletonList(notificationConfig));
            return notificationConfig;
        }

        /**
         * Get notification configs in given scope asynchronously
         * @param scopeId       - scope id
         * @param listener      - DataLoadedResultListener
         */
        public static void getNotificationConfigs(final int scopeId, final DataLoadedResultListener<List<NotificationConfig>> listener) {
            // Same asynchronous sequence as getBeacons(int, listener), with notification links
            // resolved on the worker thread before delivery.
            BackspinSdk.getModules().getDataModule().getNotificationConfigs(scopeId, false, new UseCase.UseCaseCallback<NotificationConfigsUseCase.Response>() {
                @Override
                public void onSuccess(final NotificationConfigsUseCase.Response result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<NotificationConfig> notificationConfigs = toModel(result.getNotificationConfigs());
                            attachNotificationLinks(scopeId, notificationConfigs);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(notificationConfigs);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        /**
         * Get root venue for given scope id; if not found - null is returned
         * @param id - scope id
         * @return null or root venue
         */
        public static RootVenue getRootVenue(int id) {
            // Linear search over the stored root venues, mapped again on each call; the first one
            // whose own scope id equals id wins, and null is returned when nothing matches,
            // including when the list is empty.
            throwNotInitializedExceptionIfNecessary();
            for(RootVenue rootVenue : getRootVenues()) {
                if(rootVenue.getOwnScopeId() == id) {
                    return rootVenue;
                }
            }
            return null;
        }

        /**
         * Get the available root scopes (root venues) asynchronously
         * @param listener - DataLoadedResultListener
         */
        public static void getRootVenues(final DataLoadedResultListener<List<RootVenue>> listener) {
            // Unlike the other asynchronous getters, this one checks initialization before calling
            // the data module.
            throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getDataModule().getRootVenues(false, new UseCase.UseCaseCallback<GetRootVenuesUseCase.Response>() {
                @Override
                public void onSuccess(final GetRootVenuesUseCase.Response result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the DataConfig server url as base when mapping, while init maps
                            // the same response with the connection config's url without the REST
                            // part.
                            final List<RootVenue> rootVenues = toModel(result.getRootVenues(), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(rootVenues);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static String getServerUrl() {
            // Reads the server url from the stored DataConfig; getDataConfig throws
            // NotInitializedError before init.
            return getDataConfig().getServerUrl();
        }

        /**
         * Get venue for given id; if not found - null is returned
         * @param id - venue id
         * @return null or venue
         */
        public static Venue getVenue(int id) {
            // Categories, levels and offers are attached from the venue's own scope; returns null
            // when no venue has this id.
            throwNoRootVenueLoadedExceptionIfNecessary();
            VenueEntity entity = BackspinSdk.getModules().getDataModule().getVenueById(id);
            if (entity == null) {
                return null;
            }
            Venue venue = toModel(entity, BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            attachVenueLinks(venue.getScopeId(), Collections.singletonList(venue));
            return venue;
        }

        /**
         * Get venue categories in given scope asynchronously
         * @param scopeId       - scope id
         * @param listener      - DataLoadedResultListener
         */
        public static void getVenueCategories(final int scopeId, final DataLoadedResultListener<List<VenueCategory>> listener) {
            // Same asynchronous sequence as getBeacons(int, listener); category links are attached
            // on the worker thread before delivery.
            BackspinSdk.getModules().getDataModule().getVenueCategories(scopeId, false, new UseCase.UseCaseCallback<VenueCategoriesUseCase.Response>() {
                @Override
                public void onSuccess(final VenueCategoriesUseCase.Response result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<VenueCategory> venueCategories = toModel(result.getVenueCategories(), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
                            attachVenueCategoryLinks(scopeId, venueCategories);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(venueCategories);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        /**
         * Get venue category by id
         * @param id - venue category id
         * @return venue category model
         */
        public static VenueCategory getVenueCategory(int id) {
            // Attaching links fills both sides: the category receives the venues linking to it,
            // and each of those venues receives this category.
            throwNoRootVenueLoadedExceptionIfNecessary();
            VenueCategoryEntity entity = BackspinSdk.getModules().getDataModule().getVenueCategoryById(id);
            if (entity == null) {
                return null;
            }
            VenueCategory category = toModel(entity, BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            attachVenueCategoryLinks(category.getScopeId(), Collections.singletonList(category));
            return category;
        }

        /**
         * Get venue offer by id
         * @param id - venue offer id
         * @return venue offer model
         */
        public static VenueOffer getVenueOffer(int id) {
            // Offer links are matched against venues of the current root venue's own scope, not a
            // scope taken from the offer itself.
            throwNoRootVenueLoadedExceptionIfNecessary();
            VenueOfferEntity entity = BackspinSdk.getModules().getDataModule().getVenueOfferById(id);
            if (entity == null) {
                return null;
            }
            VenueOffer venueOffer = toModel(entity, BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            attachVenueOfferLinks(rootVenue.getOwnScopeId(), Collections.singletonList(venueOffer));
            return venueOffer;
        }

        /**
         * @param scopeId - scope id
         * @param listener - DataLoadedResultListener
         */
        public static void getVenueOffers(final int scopeId, final DataLoadedResultListener<List<VenueOffer>> listener) {
            // Same asynchronous sequence as getBeacons(int, listener); offer links are attached on
            // the worker thread before delivery.
            BackspinSdk.getModules().getDataModule().getVenueOffers(scopeId, false, new UseCase.UseCaseCallback<GetVenueOffersUseCase.Response>() {
                @Override
                public void onSuccess(final GetVenueOffersUseCase.Response result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<VenueOffer> venueOffers = toModel(result.getVenueOffers(), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
                            attachVenueOfferLinks(scopeId, venueOffers);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(venueOffers);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        /**
         * Get venues in given scope asynchronously
         * @param scopeId       - scope id
         * @param listener      - DataLoadedResultListener
         */
        public static void getVenues(final int scopeId, final DataLoadedResultListener<List<Venue>> listener) {
            // Same asynchronous sequence as getBeacons(int, listener); category, level and offer
            // links are attached on the worker thread before delivery.
            BackspinSdk.getModules().getDataModule().getVenues(scopeId, false, new UseCase.UseCaseCallback<RootScopeVenuesUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final RootScopeVenuesUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<Venue> venues = toModel(result.getVenues(), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
                            attachVenueLinks(scopeId, venues);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(venues);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static boolean isCached(int rootScopeId) {
            // Only reports whether stored data exists for this root scope id; it neither loads
            // data nor changes the current root venue.
            throwNotInitializedExceptionIfNecessary();
            return modules.getDataModule().rootScopeDataExists(rootScopeId);
        }

        /**
         * Resolves the string child ids of venue and beacon links by comparing them with the
         * string form of each model id, filling both the link's child and the config's venue or
         * beacon list. An empty input list returns before the two data module reads.
         */
        private static void attachNotificationLinks(int scopeId, List<NotificationConfig> notificationConfigs) {
            if (notificationConfigs.isEmpty()) {
                return;
            }
            List<Venue> venues = toModel(modules.getDataModule().getVenues(scopeId), modules.getDataModule().getConfig().getServerUrl());
            List<Beacon> beacons = toModel(modules.getDataModule().getBeacons(scopeId));
            for (NotificationConfig config : notificationConfigs) {
                for (NotificationConfigVenueLink venueLink : config.getVenueLinks()) {
                    for (Venue venue : venues) {
                        // Ids are compared as strings because link child ids are strings; for
                        // example venue id 42 matches a child id of "42" but not "042".
                        if (String.valueOf(venue.getId()).equals(venueLink.getChildId())) {
                            venueLink.setChild(venue);
                            config.getVenues().add(venue);
                        }
                    }
                }
                Link offerLink = config.getOfferLink();
                if (offerLink != null) {
                    // The offer is resolved by a direct id lookup rather than a scan of the scope;
                    // Integer.parseInt throws NumberFormatException when the child id is not a
                    // decimal integer.
                    VenueOfferEntity venueOfferEntity = BackspinSdk.getModules().getDataModule().getVenueOfferById(Integer.parseInt(offerLink.getChildId()));
                    if (venueOfferEntity != null) {
                        VenueOffer venueOffer = toModel(venueOfferEntity, BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
                        offerLink.setChild(venueOffer);
                        config.setVenueOffer(venueOffer);
                    }
                }
                // Beacon links are matched the same way as venue links, so one beacon can be added
                // to the config once for each link that names it.
                for (NotificationConfigBeaconLink beaconLink : config.getBeaconLinks()) {
                    for (Beacon beacon : beacons) {
                        if (String.valueOf(beacon.getId()).equals(beaconLink.getChildId())) {
                            beaconLink.setChild(beacon);
                            config.getBeacons().add(beacon);
                        }
                    }
                }
            }
        }

        /**
         * Load root scope data for given root scope
         *
         * @param rootVenue root venue to load data for
         * @param lastVersion 0 forces loading from the backend, any other value uses cached data if available
         * @param listener listener to be called after loading
         */
        public synchronized static void load(final RootVenue rootVenue, long lastVersion, final DataLoadedListener listener) {
            // Delegates with a null loading config, so no member is ignored and all root venue
            // data is loaded.
            throwNotInitializedExceptionIfNecessary();
            load(rootVenue, lastVersion, null, listener);
        }

        /**
         * Load root scope data for given root scope
         *
         * @param rootVenue root venue to load data for
         * @param forceUpdate if true all data is loaded from the backend, otherwise cached data is used if available.
         * @param listener to be called after loading
         */
        public synchronized static void load(final RootVenue rootVenue, boolean forceUpdate, final DataLoadedListener listener) {
            // Delegates with a null loading config; the four-argument overload turns forceUpdate
            // into lastVersion 0 or 1.
            throwNotInitializedExceptionIfNecessary();
            load(rootVenue, forceUpdate, null, listener);
        }

        /**
         * Load root scope data for given root scope
         *
         * @param rootVenue root venue to load data for
         * @param listener to be called after loading
         */
        public synchronized static void load(RootVenue rootVenue, DataLoadedListener listener) {
            // Loads everything with a null loading config and forceUpdate false, so stored data is
            // reused when present.
            throwNotInitializedExceptionIfNecessary();
            load(rootVenue, null, listener);
        }

        /**
         * Load root scope data defined by given config for given root scope
         *
         * @param rootVenue root venue to load data for
         * @param loadingConfig defines which objects of the root venue should be loaded
         * @param listener to be called after loading
         */
        public synchronized static void load(RootVenue rootVenue, LoadingConfig loadingConfig, DataLoadedListener listener) {
            // forceUpdate false means stored data is reused when it exists and only a cache miss
            // reaches the backend.
            throwNotInitializedExceptionIfNecessary();
            load(rootVenue, false, loadingConfig, listener);
        }

        /**
         * Load root scope data defined by given config for given root scope
         *
         * @param rootVenue root venue to load data for
         * @param forceUpdate if true all data is loaded from the backend, otherwise cached data is used if available.
         * @param loadingConfig defines which objects of the root venue should be loaded
         * @param listener to be called after loading
         */
        public synchronized static void load(RootVenue rootVenue, boolean forceUpdate, LoadingConfig loadingConfig, DataLoadedListener listener) {
            throwNotInitializedExceptionIfNecessary();
            // Only zero versus non-zero matters downstream. Example: forceUpdate true gives
            // lastVersion 0, so loadRootVenue skips the cache check and calls updateRootVenueData.
            load(rootVenue, forceUpdate ? 0 : 1, loadingConfig, listener);
        }

        /**
         * Load only the beacons of the given root venue
         *
         * @param rootVenue root venue to load data for
         * @param listener  to be called after loading
         */
        public synchronized static void loadBeacons(RootVenue rootVenue, DataLoadedListener listener) {
            // The list from ignoreOthers is passed as the members to ignore; lastVersion 0 skips
            // the cache check, so this always goes to updateRootVenueData. loadRootVenue performs
            // the initialization check.
            loadRootVenue(RootVenueMembersKt.ignoreOthers(RootVenueMembers.BEACONS), rootVenue, 0, listener);
        }

        public synchronized static void loadVenues(RootVenue rootVenue, DataLoadedListener listener) {
            // Same as loadBeacons but for venues; like every single-member load here, it passes
            // lastVersion 0 and so always requests an update.
            loadRootVenue(RootVenueMembersKt.ignoreOthers(RootVenueMembers.VENUES), rootVenue, 0, listener);
        }

        public synchronized static void loadVenueCategories(RootVenue rootVenue, DataLoadedListener listener) {
            // Same as loadBeacons but for venue categories, also with lastVersion 0.
            loadRootVenue(RootVenueMembersKt.ignoreOthers(RootVenueMembers.VENUE_CATEGORIES), rootVenue, 0, listener);
        }

        public synchronized static void loadVenueOffers(RootVenue rootVenue, DataLoadedListener listener) {
            // Same as loadBeacons but for venue offers, also with lastVersion 0.
            loadRootVenue(RootVenueMembersKt.ignoreOthers(RootVenueMembers.OFFERS), rootVenue, 0, listener);
        }

        public synchronized static void loadLevels(RootVenue rootVenue, DataLoadedListener listener) {
            // Same as loadBeacons but for levels, also with lastVersion 0.
            loadRootVenue(RootVenueMembersKt.ignoreOthers(RootVenueMembers.LEVELS), rootVenue, 0, listener);
        }

        public synchronized static void loadNavigationGraphs(RootVenue rootVenue, DataLoadedListener listener) {
            // Same as loadBeacons but for navigation graphs, also with lastVersion 0.
            loadRootVenue(RootVenueMembersKt.ignoreOthers(RootVenueMembers.NAVIGATION_GRAPH), rootVenue, 0, listener);
        }

        public synchronized static void loadNotificationConfigs(RootVenue rootVenue, DataLoadedListener listener) {
            // Same as loadBeacons but for notification configs, also with lastVersion 0.
            loadRootVenue(RootVenueMembersKt.ignoreOthers(RootVenueMembers.NOTIFICATIONS), rootVenue, 0, listener);
        }

        public synchronized static void loadBeacons(DataLoadedListener listener) {
            // Uses the current root venue; before any load it is null, and loadRootVenue then
            // throws NoRootVenueLoadedException. The six overloads below behave the same way.
            loadBeacons(rootVenue, listener);
        }

        public synchronized static void loadVenues(DataLoadedListener listener) {
            loadVenues(rootVenue, listener);
        }

        public synchronized static void loadVenueCategories(DataLoadedListener listener) {
            loadVenueCategories(rootVenue, listener);
        }

        public synchronized static void loadVenueOffers(DataLoadedListener listener) {
            loadVenueOffers(rootVenue, listener);
        }

        public synchronized static void loadLevels(DataLoadedListener listener) {
            loadLevels(rootVenue, listener);
        }

        public synchronized static void loadNavigationGraphs(DataLoadedListener listener) {
            loadNavigationGraphs(rootVenue, listener);
        }

        public synchronized static void loadNotificationConfigs(DataLoadedListener listener) {
            loadNotificationConfigs(rootVenue, listener);
        }

        /**
         * @return beacons in current root venue scope.
         */
        public static List<Beacon> getBeacons() {
            // Synchronous read from stored data of the current scope; entities are mapped on the
            // calling thread.
            throwNoRootVenueLoadedExceptionIfNecessary();
            return toModel(modules.getDataModule().getBeacons(rootVenue.getOwnScopeId()));
        }

        /**
         * @return beacons in specified root venue scope.
         */
        public static List<Beacon> getBeacons(int scopeId) {
            // Any scope id is accepted, but a loaded root venue is still required by the guard.
            throwNoRootVenueLoadedExceptionIfNecessary();
            return toModel(modules.getDataModule().getBeacons(scopeId));
        }

        public static List<Level> getLevels() {
            // Synchronous read of the current scope's levels, mapped with the DataConfig server
            // url.
            throwNoRootVenueLoadedExceptionIfNecessary();
            return toModel(modules.getDataModule().getLevels(rootVenue.getOwnScopeId()), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
        }

        public static List<Level> getLevels(int scopeId) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            return toModel(modules.getDataModule().getLevels(scopeId), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
        }

        /**
         * Levels are attached so that each region's level link carries its Level model before the
         * list is returned.
         */
        public static List<NavigationGraph> getNavigationGraphs() {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<NavigationGraph> navigationGraphs = toModel(modules.getDataModule().getNavigationGraphs(rootVenue.getOwnScopeId()));
            attachNavigationLevels(rootVenue.getOwnScopeId(), navigationGraphs);
            return navigationGraphs;
        }

        public static List<NavigationGraph> getNavigationGraphs(int scopeId) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<NavigationGraph> navigationGraphs = toModel(modules.getDataModule().getNavigationGraphs(scopeId));
            attachNavigationLevels(scopeId, navigationGraphs);
            return navigationGraphs;
        }

        /**
         * Notification configs come back with venue, beacon and offer links already resolved in
         * the current scope.
         */
        public static List<NotificationConfig> getNotificationConfigs() {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<NotificationConfig> notificationConfigs = toModel(modules.getDataModule().getNotificationConfigs(rootVenue.getOwnScopeId()));
            attachNotificationLinks(rootVenue.getOwnScopeId(), notificationConfigs);
            return notificationConfigs;
        }

        public static List<NotificationConfig> getNotificationConfigs(int scopeId) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<NotificationConfig> notificationConfigs = toModel(modules.getDataModule().getNotificationConfigs(scopeId));
            attachNotificationLinks(scopeId, notificationConfigs);
            return notificationConfigs;
        }

        /**
         * Synchronous counterpart of getRootVenues(listener); it needs initialization only, not a
         * loaded root venue, and reads stored root venues.
         */
        public static List<RootVenue> getRootVenues() {
            throwNotInitializedExceptionIfNecessary();
            List<RootVenue> rootVenues = toModel(modules.getDataModule().getRootVenues(), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            return rootVenues;
        }

        /**
         * Each category gets the venues linking to it, and those venues get the category added in
         * return.
         */
        public static List<VenueCategory> getVenueCategories() {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<VenueCategory> venueCategories = toModel(modules.getDataModule().getVenueCategories(rootVenue.getOwnScopeId()), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            attachVenueCategoryLinks(rootVenue.getOwnScopeId(), venueCategories);
            return venueCategories;
        }

        /**
         * Offers of the current scope, each with the venues named by its links added.
         */
        public static List<VenueOffer> getVenueOffers() {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<VenueOffer> venueOffers = toModel(modules.getDataModule().getVenueOffers(rootVenue.getOwnScopeId()), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            attachVenueOfferLinks(rootVenue.getOwnScopeId(), venueOffers);
            return venueOffers;
        }

        public static List<VenueOffer> getVenueOffers(int scopeId) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<VenueOffer> venueOffers = toModel(modules.getDataModule().getVenueOffers(scopeId), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            attachVenueOfferLinks(scopeId, venueOffers);
            return venueOffers;
        }

        public static List<Venue> getVenues() {
            throwNoRootVenueLoadedExceptionIfNecessary();
            // getDataConfig checks initialization again and returns the same config that the other
            // getters reach through the data module.
            List<Venue> venues = toModel(modules.getDataModule().getVenues(rootVenue.getOwnScopeId()), getDataConfig().getServerUrl());
            attachVenueLinks(rootVenue.getOwnScopeId(), venues);
            return venues;
        }

        public static List<Venue> getVenues(int scopeId) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<Venue> venues = toModel(modules.getDataModule().getVenues(scopeId), getDataConfig().getServerUrl());
            attachVenueLinks(scopeId, venues);
            return venues;
        }

        /**
         * The type filter is applied by the data module query, while links are resolved against
         * all stored data of the current scope.
         */
        public static List<Venue> getVenues(String type) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<Venue> venues = toModel(modules.getDataModule().getVenues(rootVenue.getOwnScopeId(), type), getDataConfig().getServerUrl());
            attachVenueLinks(rootVenue.getOwnScopeId(), venues);
            return venues;
        }

        public static List<Venue> getVenues(int scopeId, String type) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<Venue> venues = toModel(modules.getDataModule().getVenues(scopeId, type), getDataConfig().getServerUrl());
            attachVenueLinks(scopeId, venues);
            return venues;
        }

        /**
         * The type filter is applied by the data module query; offer links are matched against all
         * venues of the current scope.
         */
        public static List<VenueOffer> getVenueOffers(String type) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<VenueOffer> venueOffers = toModel(modules.getDataModule().getVenueOffers(rootVenue.getOwnScopeId(), type), getDataConfig().getServerUrl());
            attachVenueOfferLinks(rootVenue.getOwnScopeId(), venueOffers);
            return venueOffers;
        }

        public static List<VenueOffer> getVenueOffers(int scopeId, String type) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            List<VenueOffer> venueOffers = toModel(modules.getDataModule().getVenueOffers(scopeId, type), getDataConfig().getServerUrl());
            attachVenueOfferLinks(scopeId, venueOffers);
            return venueOffers;
        }

        /**
         * Convenience overload using the root venue's own scope id; the initialization check
         * happens in isCached(int).
         */
        public static boolean isCached(RootVenue rootVenue) {
            return isCached(rootVenue.getOwnScopeId());
        }

        /**
         * Defaults to forceUpdate true, so a reload without arguments goes to updateRootVenueData
         * instead of using stored data.
         */
        public synchronized static void reload(DataLoadedListener listener) {
            throwNotInitializedExceptionIfNecessary();
            reload(true, listener);
        }

        /**
         * Reloads the root venue
         *
         * @param forceUpdate if true all data is loaded from the backend, otherwise cached data is used if available.
         * @param listener  to be called after loading
         */
        public synchronized static void reload(boolean forceUpdate, DataLoadedListener listener) {
            throwNotInitializedExceptionIfNecessary();
            // Maps forceUpdate to lastVersion 0 or 1 the same way load does.
            reload(forceUpdate ? 0 : 1, listener);
        }

        /**
         * Reloads the current root venue with a null loading config, so no member is ignored even
         * if the earlier load used a restricted config.
         */
        public synchronized static void reload(long lastVersion, DataLoadedListener listener) {
            throwNotInitializedExceptionIfNecessary();
            if (rootVenue == null) {
                throw new NoRootVenueLoadedException();
            }
            load(rootVenue, lastVersion, listener);
        }

        /**
         * No checks here; before a load, rootVenue is null and reading its scope id throws
         * NullPointerException. The listener overloads below share this.
         */
        public static void getBeacons(DataLoadedResultListener<List<Beacon>> listener) {
            getBeacons(rootVenue.getOwnScopeId(), listener);
        }

        public static void getLevels(DataLoadedResultListener<List<Level>> listener) {
            getLevels(rootVenue.getOwnScopeId(), listener);
        }

        public static void getNavigationGraphs(DataLoadedResultListener<List<NavigationGraph>> listener) {
            getNavigationGraphs(rootVenue.getOwnScopeId(), listener);
        }

        public static void getNotificationConfigs(DataLoadedResultListener<List<NotificationConfig>> listener) {
            getNotificationConfigs(rootVenue.getOwnScopeId(), listener);
        }

        public static void getVenueCategories(DataLoadedResultListener<List<VenueCategory>> listener) {
            getVenueCategories(rootVenue.getOwnScopeId(), listener);
        }

        public static void getVenueOffers(DataLoadedResultListener<List<VenueOffer>> listener) {
            getVenueOffers(rootVenue.getOwnScopeId(), listener);
        }

        /**
         * The type filter is applied by the data module's use case; offer links are then resolved
         * against the whole scope on the worker thread.
         */
        public static void getVenueOffers(int scopeId, String type, DataLoadedResultListener<List<VenueOffer>> listener) {
            BackspinSdk.getModules().getDataModule().getVenueOffersByType(scopeId, type, false, new UseCase.UseCaseCallback<VenueOffersUseCase.Response>() {
                @Override
                public void onSuccess(final VenueOffersUseCase.Response result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<VenueOffer> venueOffers = toModel(result.getVenueOffers(), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
                            attachVenueOfferLinks(scopeId, venueOffers);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(venueOffers);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void getVenueOffers(String type, DataLoadedResultListener<List<VenueOffer>> listener) {
            getVenueOffers(rootVenue.getOwnScopeId(), type, listener);
        }

        /**
         * The type filter is applied by the use case; category, level and offer links are resolved
         * against the whole scope on the worker thread.
         */
        public static void getVenues(int scopeId, String type, DataLoadedResultListener<List<Venue>> listener) {
            BackspinSdk.getModules().getDataModule().getVenuesByType(scopeId, type, false, new UseCase.UseCaseCallback<VenuesUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final VenuesUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<Venue> venues = toModel(result.getVenues(), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
                            attachVenueLinks(scopeId, venues);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(venues);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void getVenues(String type, DataLoadedResultListener<List<Venue>> listener) {
            getVenues(rootVenue.getOwnScopeId(), type, listener);
        }

        /**
         * Looks the venue up by the reference's object identity instead of its numeric id, then
         * attaches links from the venue's own scope; returns null when nothing matches.
         */
        @SuppressWarnings("deprecation")
        public static Venue getVenue(ObjectReference objectReference) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            VenueEntity entity = BackspinSdk.getModules().getDataModule().getVenueByObjectRef(objectReference.getObjectIdentity());
            if (entity == null) {
                return null;
            }
            Venue venue = toModel(entity, BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            attachVenueLinks(venue.getScopeId(), Collections.singletonList(venue));
            return venue;
        }

        public static void getVenues(DataLoadedResultListener<List<Venue>> listener) {
            // Uses the current root venue's own scope id; no check is made before rootVenue is
            // read.
            getVenues(rootVenue.getOwnScopeId(), listener);
        }

        /**
         * Load root scope data defined by given config for given root scope
         *
         * @param rootVenue         root venue to load data for
         * @param lastVersion       0 forces loading from the backend, any other value uses cached data if available
         * @param loadingConfig     defines which objects of the root venue should be loaded
         * @param listener          to be called after loading
         */
        public synchronized static void load(final RootVenue rootVenue, final long lastVersion, final LoadingConfig loadingConfig, final DataLoadedListener listener) {

            // A null loading config gives an empty ignore list, so every member is loaded;
            // otherwise the ignore list is derived from the config's internal part.
            throwNotInitializedExceptionIfNecessary();
            final List<RootVenueMembers> loadMembers = loadingConfig != null
                    ? RootVenueMembersKt.getMembersToIgnoreFromLoadingConfig(loadingConfig.internalConfig)
                    : new ArrayList<>();
            loadRootVenue(loadMembers, rootVenue, lastVersion, listener);

        }

        /**
         * Load root scope data for given root scope and restart the modules that were running before
         *
         * @param loadMembers root venue members to ignore while loading
         * @param rootVenue root venue to load data for
         * @param lastVersion 0 forces loading from the backend, any other value uses cached data if available
         * @param listener  to be called after loading
         */
        private synchronized static void loadRootVenue(final List<RootVenueMembers> loadMembers, final RootVenue rootVenue, final long lastVersion, final DataLoadedListener listener) {

            throwNotInitializedExceptionIfNecessary();

            // A null root venue does not load anything: if a root venue is already loaded the
            // guard passes and the method returns without calling the listener; otherwise it
            // throws NoRootVenueLoadedException.
            if (rootVenue == null) {
                throwNoRootVenueLoadedExceptionIfNecessary();
                return;
            }

            // The running state is recorded before stopping so both the success path and the error
            // path can restore the same set of modules.
            final boolean wasScanStarted = Scan.isStarted();
            final boolean wasPositionStarted = Position.isStarted();
            final boolean wasNotificationStarted = Notification.isStarted();
            // From here the modules stay stopped for the whole load, until runWhenFinished or
            // onError starts them again.
            stopModules(wasScanStarted, wasPositionStarted, wasNotificationStarted);

            // Example: lastVersion 1 gives forceUpdate false, so stored data is used when present;
            // every non-zero value, negative ones included, behaves the same.
            final boolean forceUpdate = lastVersion == 0;
            // Shared completion step: the static root venue is switched only once data is ready,
            // then modules restart against it and onSuccess is posted to the main thread.
            final Runnable runWhenFinished = () -> {
                // The class name is needed because the rootVenue parameter shadows the static
                // field.
                BackspinSdk.rootVenue = rootVenue;
                startModules(wasScanStarted, wasPositionStarted, wasNotificationStarted);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            };

            // Cache-hit path: completes on the calling thread without a data module request, still
            // delivering onSuccess through runOnMainThread.
            if(!forceUpdate && modules.getDataModule().rootScopeDataExists(rootVenue.getOwnScopeId())) {
                runWhenFinished.run();
                return;
            }

            // loadMembers is the ignore list; an empty list means every member of the root venue
            // is updated.
            modules.getDataModule().updateRootVenueData(rootVenue, loadMembers, new UseCase.UseCaseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Runs on the use case callback thread, so the root venue switch and the
                    // module restarts happen there too.
                    runWhenFinished.run();
                }

                @Override
                public void onError(DataError error) {
                    // On failure the modules stopped above are restarted, and the previously loaded
                    // root venue stays current. onError is called on the data module's callback
                    // thread, not posted to the main thread.
                    startModules(wasScanStarted, wasPositionStarted, wasNotificationStarted);
                    listener.onError(error);
                }
            });
        }

        /**
         * Shared initialization check for the getters that read language, server url or the venue
         * and offer overloads using it.
         */
        private static DataConfig getDataConfig() {
            throwNotInitializedExceptionIfNecessary();
            return modules.getDataModule().getConfig();
        }

        /**
         * Reads all venues of the scope and, for each category, adds every venue whose category
         * links name that category id. Both sides are filled, so the venues reachable from a
         * category already list it. The work grows with categories times venues times links.
         */
        private static void attachVenueCategoryLinks(int scopeId, List<VenueCategory> venueCategories) {
            List<Venue> venues = toModel(modules.getDataModule().getVenues(scopeId), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            for (VenueCategory venueCategory : venueCategories) {
                for (Venue venue : venues) {
                    for (VenueCategoryLink categoryLink : venue.getVenueCategoryLinks()) {
                        if (categoryLink.getChildId().equals(venueCategory.getId()))   {
                            venueCategory.getVenues().add(venue);
                            venue.getCategories().add(venueCategory);
                        }
                    }
                }
            }
        }

        /**
         * Adds to each offer every scope venue named by one of its links, comparing the child id
         * with the venue id as a string; the link's child and the venue's offer list are not set
         * here.
         */
        private static void attachVenueOfferLinks(int scopeId, List<VenueOffer > venueOffers) {
            List<Venue> venues = toModel(modules.getDataModule().getVenues(scopeId), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            for (VenueOffer venueOffer : venueOffers) {
                for (VenueOfferLink venueOfferLink : venueOffer.getVenueOfferLinks()) {
                    for (Venue venue : venues) {
                        if (venueOfferLink.getChildId().equals(String.valueOf(venue.getId()))) {
                            venueOffer.getVenues().add(venue);
                        }
                    }
                }
            }
        }

        /**
         * Sets the child of each region's level link to the Level whose id, as a string, equals
         * the link's child id; regions with no matching level are left unchanged.
         */
        private static void attachNavigationLevels(int scopeId, List<NavigationGraph> navigationGraphs) {
            List<Level> levels = toModel(modules.getDataModule().getLevels(scopeId), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            for (NavigationGraph navigationGraph : navigationGraphs) {
                for (Region region : navigationGraph.getRegions()) {
                    for (Level level : levels) {
                        if (String.valueOf(level.getId()).equals(region.getLevelLink().getChildId())) {
                            region.getLevelLink().setChild(level);
                        }
                    }
                }
            }
        }

        /**
         * Reads categories, levels and offers of the scope once, then links each venue: categories
         * by id, venue locations to levels by level number, and offers whose links name the venue.
         */
        private static void attachVenueLinks(int scopeId, List<Venue> venues) {
            List<VenueCategory> categories = toModel(modules.getDataModule().getVenueCategories(scopeId), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            List<Level> levels = toModel(modules.getDataModule().getLevels(scopeId), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            List<VenueOffer> offers = toModel(modules.getDataModule().getVenueOffers(scopeId), BackspinSdk.getModules().getDataModule().getConfig().getServerUrl());
            for (Venue venue : venues) {
                for (VenueCategoryLink categoryLink : venue.getVenueCategoryLinks())  {
                    for (VenueCategory category : categories) {
                        if (categoryLink.getChildId().equals(category.getId())) {
                            venue.getCategories().add(category);
                        }
                    }
                }
                for (VenueLocation venueLocation : venue.getVenueLocations()) {
                    for (Level level : levels) {
                        // Locations match levels by number, not id; if two levels share a number,
                        // the last one in the list wins because setLevel runs for every match.
                        if (level.getLevelNumber() == venueLocation.getLevelNumber()) {
                            venueLocation.setLevel(level);
                        }
                    }
                }
                // A match fills three places: the link's child, the venue's offer list and the
                // offer's venue list.
                for (VenueOffer offer : offers) {
                    for (VenueOfferLink offerLink : offer.getVenueOfferLinks()) {
                        if (String.valueOf(venue.getId()).equals(offerLink.getChildId())) {
                            offerLink.setChild(venue);
                            venue.getOffers().add(offer);
                            offer.getVenues().add(venue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Encapsulates notifications.
     */
    public static abstract class Notification {
        public static void addListener(NotificationListener listener) {
            // Adds straight to the list the module exposes; nothing here filters duplicates, so
            // adding the same listener twice registers it twice.
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getNotificationModule().getListeners().add(listener);
        }

        public static boolean isStarted() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return BackspinSdk.getModules().getNotificationModule().isStarted();
        }

        public static boolean removeListener(NotificationListener listener) {
            // Returns the list's remove result, false when the listener was not registered.
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return BackspinSdk.getModules().getNotificationModule().getListeners().remove(listener);
        }

        /**
         * Tell the Backspin SDK to start your configured notifications. Cached notification configs from the current root venue (scope)
         * will be passed to the notification module.
         *
         * Note: The SDK has to be initialized and a root venue has to be loaded before calling this method.
         */
        public static void start() {
            // Requires a loaded root venue; the module and root venue are captured now so the
            // background task can detect a restart and uses the venue current at call time.
            BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();
            final NotificationModule module = BackspinSdk.getModules().getNotificationModule();
            final RootVenue venue = rootVenue;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Module has been stopped in the meantime! Do not start
                    if (BackspinSdk.getModules() == null || BackspinSdk.getModules().getNotificationModule() != module) {
                        return;
                    }
                    // Configs are read with their links resolved on the AsyncTask thread, off the
                    // thread that called start.
                    List<NotificationConfig> configs = Data.getNotificationConfigs(venue.getOwnScopeId());
                    // The module receives configs of the captured venue even if another root venue
                    // was loaded in the meantime.
                    module.start(configs);
                }
            });
        }

        public static void stop() {
            // Stops the notification module; its listener list is not touched.
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getNotificationModule().stop();
        }
    }

    /**
     * Encapsulates scan control stuff.
     */
    public static abstract class Scan {
        /**
         * Deprecated frequency value used only to decide whether setFrequency changes anything;
         * the preset actually applied depends on background mode, not on this value.
         */
        @Deprecated
        private static ScanFrequency frequency = ScanFrequency.HIGH;
        /**
         * Created once by initAutoFrequency; a second call throws AlreadyInitializedError. finish
         * does not clear it, so it stays in place across SDK restarts.
         */
        private static BackgroundDetector backgroundDetector;

        /**
         * Add a listener for raw scan updates.
         */
        public static void addRawUpdateListener(RawScanUpdateListener listener) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Registers with the scan module for raw scan updates; removeRawUpdateListener undoes
            // it.
            BackspinSdk.getModules().getScanModule().addRawListener(listener);
        }

        /**
         * Add a ScanUpdateListener to get informed about scan updates.
         */
        public static void addUpdateListener(ScanUpdateListener listener) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getScanModule().addListener(listener);
        }

        /**
         * Get scan config.
         */
        public static ScanConfig getConfig() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Combines the global configuration with the current preset, so after a switch to
            // background the returned config reflects the power-saving preset.
            return new ScanConfig(BackspinSdk.getModules().getConfigurationManager().getGlobal(), BackspinSdk.getModules().getConfigurationManager().getCurrentPreset());
        }

        /**
         * Get the current scan frequency.
         */
        @Deprecated
        public static ScanFrequency getFrequency() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Returns the stored value only; initAutoFrequency sets it to AUTO.
            return frequency;
        }

        /**
         * Check if scanner is in advertising mode.
         */
        public static boolean isAdvertising() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Reads the advertising state from the scan module's advertising module.
            return BackspinSdk.getModules().getScanModule().getAdvertisingModule().getAdvertising();
        }

        /**
         * Check if advertising is supported by the current android device.
         */
        public static boolean isAdvertisingSupported() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return BackspinSdk.getModules().getScanModule().getAdvertisingModule().isSupported();
        }

        /**
         * Is the scanner already started?
         */
        public static boolean isStarted() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Reports the scan module state; applyPreset and loadRootVenue read it to decide what
            // to restart.
            return BackspinSdk.getModules().getScanModule().isStarted();
        }

        /**
         * Remove an already added raw scan update listener.
         */
        public static void removeRawUpdateListener(RawScanUpdateListener listener) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getScanModule().removeRawListener(listener);
        }

        /**
         * Remove an already added scan update listener.
         */
        public static void removeUpdateListener(ScanUpdateListener listener) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getScanModule().removeListener(listener);
        }

        /**
         * Activate automatic scan frequency adjustment depending on foreground/background state of hosting app.
         */
        public static void initAutoFrequency(Application application) {
            // No initialization check: the detector can be set up before init, and applyPreset
            // skips preset changes until the SDK is initialized.
            if(backgroundDetector != null) throw new AlreadyInitializedError("AutoFrequency");

            backgroundDetector = new BackgroundDetector(application, new BackgroundDetector.BackgroundDetectionListener() {
                @Override
                public void onBackgroundModeChanged(boolean background) {
                    // Each switch between foreground and background restarts the running modules
                    // with the matching preset.
                    applyPreset(background);
                }
            });

            // Setting AUTO applies the preset for the current background state right away, unless
            // the frequency was already AUTO.
            setFrequency(ScanFrequency.AUTO);
        }

        /**
         * Set the scan frequency.
         */
        @Deprecated
        public static void setFrequency(ScanFrequency frequency) {
            // Only a changed value triggers applyPreset; repeating the same frequency does
            // nothing. Example: switching HIGH to LOW with no detector passes false and so applies
            // the high-accuracy preset.
            if(Scan.frequency != frequency) {
                Scan.frequency = frequency;
                applyPreset(backgroundDetector != null && backgroundDetector.isInBackgroundMode());
            }
        }

        /**
         * Scanning starts with the current root venue's beacons and the keys from getCryptoV2Keys,
         * both read from stored data at start time; without a bluetooth adapter only a warning is
         * logged. Unlike the restart in startModules, no location permission check is made here.
         */
        public static void start() {
            BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();
            if(BluetoothUtil.isBluetoothAvailable()) {
                BackspinSdk.getModules().getScanModule().start(Data.getBeacons(), toModel(BackspinSdk.getModules().getDataModule().getCryptoV2Keys()));
            }
            else {
                Logger.Scan.w("scan could not be started because the device has no bluetooth adapter");
            }
        }

        /**
         * Start advertising.
         */
        public static void startAdvertising(String factor, int id1, int id2) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Passes factor, id1 and id2 unchanged to the advertising module.
            BackspinSdk.getModules().getScanModule().getAdvertisingModule().startAdvertising(factor, id1, id2);
        }

        public static void stop() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Stops the scan module; startModules starts it again only when its caller recorded it
            // as running.
            BackspinSdk.getModules().getScanModule().stop();
        }

        /**
         * Stop advertising.
         */
        public static void stopAdvertising() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getScanModule().getAdvertisingModule().stopAdvertising();
        }

        /**
         * Restart cycle: records which modules run, stops them, swaps the preset and restarts the
         * same set. Without initialization it does nothing, so the detector can fire before init
         * or after finish. With no root venue loaded, startModules only logs and the stopped
         * modules stay stopped.
         */
        private static void applyPreset(boolean background) {
            if(isInitialized()) {
                // Background selects the power-saving preset and foreground the high-accuracy
                // preset.
                PositioningConfig preset = background ? ConfigurationManagerKt.getPRESET_POWER_SAVING() : ConfigurationManagerKt.getPRESET_HIGH_ACCURACY();
                boolean wasScanStarted = Scan.isStarted();
                boolean wasPositionStarted =  Position.isStarted();
                boolean wasNotificationStarted = Notification.isStarted();
                stopModules(wasScanStarted, wasPositionStarted, wasNotificationStarted);
                getModules().getConfigurationManager().setCurrentPreset(preset);
                startModules(wasScanStarted, wasPositionStarted, wasNotificationStarted);
            }

        }

        @Deprecated
        public static void start(ScanFrequency frequency) {
            // Applies the frequency first, then starts scanning through start(), which needs a
            // loaded root venue.
            setFrequency(frequency);
            start();
        }
    }

    /**
     * Encapsulates position control stuff.
     */
    public static abstract class Position {
        /**
         * Zone filter set by loadProcessingZones and passed to the position module on every start;
         * null until set, and finish does not clear it.
         */
        private static PositionZoneFiltering zoneFiltering;

        /**
         * Add a listener to observe position changes.
         */
        public static void addUpdateListener(PositionUpdateListener listener) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getPositionModule().addListener(listener);
        }

        /**
         * Get position config.
         */
        public static PositionConfig getConfig() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Built from the current preset only, so it follows the foreground or background
            // switch made by applyPreset.
            return new PositionConfig(BackspinSdk.getModules().getConfigurationManager().getCurrentPreset());
        }

        /**
         * Get the latest position, if available.
         */
        public static com.brinovo.android.backspin.position.model.Position getLatest() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return BackspinSdk.getModules().getPositionModule().getLatestPosition();
        }

        /**
         * Is position module started.
         */
        public static boolean isStarted() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return BackspinSdk.getModules().getPositionModule().isStarted();
        }

        /**
         * Set raw json string containing processing zones. See also {@link Position#loadProcessingZones(int)}.
         */
        public static void loadProcessingZones(String json) {
            // The JSON is parsed with the shared Gson instance; malformed JSON makes Gson throw,
            // and JSON that parses to null leads to a NullPointerException on getProcessingZones.
            PositionFilterZones processingZones = GsonUtil.INSTANCE.getGson().fromJson(json, PositionFilterZones.class);
            loadProcessingZones(processingZones.getProcessingZones());
        }

        /**
         * Set resource id for json file containing processing zones. See also {@link Position#loadProcessingZones(String)}.
         */
        public static void loadProcessingZones(int jsonResourceId) {
            // Reads the raw resource as a string through the application context; getModules() is
            // used without an initialization check.
            loadProcessingZones(ResourceUtil.readRawFile(BackspinSdk.getModules().getApplicationContext(), jsonResourceId));
        }

        /**
         * Set a list of processing zones. See also {@link Position#loadProcessingZones(int)} and {@link Position#loadProcessingZones(String)}.
         */
        public static void loadProcessingZones(List<PositionFilterZone> filterZones) {
            // Uses the same stop, change, restart cycle as applyPreset, so a running position
            // module is started again with the new filter.
            BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();
            boolean wasScanStarted = Scan.isStarted();
            boolean wasPositionStarted =  Position.isStarted();
            boolean wasNotificationStarted = Notification.isStarted();
            stopModules(wasScanStarted, wasPositionStarted, wasNotificationStarted);
            // The filter is bound to the server url and the current root venue's own scope id at
            // this moment; loading another root venue later keeps this filter.
            zoneFiltering = new PositionZoneFiltering(Data.getServerUrl(), Data.getCurrentRootVenue().getOwnScopeId(), filterZones);
            startModules(wasScanStarted, wasPositionStarted, wasNotificationStarted);
        }

        /**
         * Remove previously registered listener.
         */
        public static boolean removeUpdateListener(PositionUpdateListener listener) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return BackspinSdk.getModules().getPositionModule().removeListener(listener);
        }

        public static void start() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Regions of every navigation graph in the current scope are collected into one list;
            // the data getters used here throw NoRootVenueLoadedException when no root venue is
            // loaded.
            List<Region> regions = new ArrayList<>();
            for(NavigationGraph graph : Data.getNavigationGraphs()) {
                regions.addAll(graph.getRegions());
            }
            // The position module receives the scope's levels, the collected regions and the zone
            // filter, which may be null.
            BackspinSdk.getModules().getPositionModule().start(Data.getLevels(), regions, zoneFiltering);
        }

        public static void stop() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            BackspinSdk.getModules().getPositionModule().stop();
        }
    }

    /**
     * Encapsulates any sensor related stuff.
     */
    public static abstract class Sensor {
        /**
         * @return Sensor config.
         */
        public static SensorConfig getConfig() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Wraps the sensor module's configuration in a SensorConfig.
            return new SensorConfig(BackspinSdk.getModules().getSensorModule().getConfig());
        }

        /**
         * Register custom sensor observer.
         */
        public static <T extends BaseSensor> T registerObserver(SensorObserver<T> observer) {
            // No initialization check; the module's registerObserver result is returned as is.
            return BackspinSdk.getModules().getSensorModule().registerObserver(observer);
        }

        /**
         * Register custom sensor reader.
         */
        public static <T extends BaseSensor> T registerReader(SensorReader<T> reader) {
            // No initialization check; the module's registerReader result is returned as is.
            return BackspinSdk.getModules().getSensorModule().registerReader(reader);
        }

        /**
         * Remove custom sensor observer.
         */
        public static void unregisterObserver(SensorObserver observer) {
            BackspinSdk.getModules().getSensorModule().unregisterObserver(observer);
        }

        /**
         * Remove custom sensor reader.
         */
        public static void unregisterReader(SensorReader reader) {
            BackspinSdk.getModules().getSensorModule().unregisterReader(reader);
        }
    }

    /**
     * Calculate navigation routes.
     */
    public static abstract class Navigation {
        /**
         * Create a new navigation builder for calculating a route.
         */
        public static NavigationTask.Builder createBuilder() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // The builder receives the current navigation module, whose graphs startModules
            // generates from the loaded root venue.
            return new NavigationTask.Builder(BackspinSdk.getModules().getNavigationModule());
        }

        /**
         * Get navigation config.
         */
        public static NavigationConfig getConfig() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return new NavigationConfig(BackspinSdk.getModules().getConfigurationManager().getGlobal());
        }

        /**
         * Snaps the given position onto the navigation path; level, timestamp and other values are kept.
         */
        @Deprecated
        public static com.brinovo.android.backspin.position.model.Position snapToPath(com.brinovo.android.backspin.position.model.Position position) {
            // getCurrentRootVenue throws NotInitializedError before init, so this check covers
            // both a missing init and a missing root venue.
            if(Data.getCurrentRootVenue() == null) {
                throw new NoRootVenueLoadedException();
            }

            // The position becomes an IndoorLocation with its lat/lng and level, is snapped, and
            // is rebuilt; only latitude and longitude change, and every other field is copied from
            // the input.
            IndoorLocation location = new IndoorLocation(PositionKt.toLatLng(position), position.getLevelNumber());
            location = Navigation.snapToPath(location);

            return new com.brinovo.android.backspin.position.model.Position(
                    location.getLatLng().getLatitude(),
                    location.getLatLng().getLongitude(),
                    position.getLevelNumber(),
                    position.getTimestamp(),
                    position.getAccuracy(),
                    position.getMovementDirection(),
                    position.getSource()
            );
        }

        /**
         * Snaps the given location onto the navigation path.
         */
        @Deprecated
        public static IndoorLocation snapToPath(IndoorLocation location) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Delegates to the navigation module's snapLocation, which works on the graphs
            // generated in startModules.
            return BackspinSdk.getModules().getNavigationModule().snapLocation(location);
        }
    }

    /**
     * Proximity related stuff.
     */
    public static abstract class Proximity {
        public static boolean addWatcher(ProximityWatcher watcher) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Returns the proximity module's result for adding the watcher.
            return BackspinSdk.getModules().getProximityModule().addWatcher(watcher);
        }

        public static ProximityWatcher createWatcher() {
            // Binds a new watcher to the current proximity module without an initialization check.
            return new ProximityWatcher(BackspinSdk.getModules().getProximityModule());
        }

        public static boolean removeWatcher(ProximityWatcher watcher) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return BackspinSdk.getModules().getProximityModule().removeWatcher(watcher);
        }
    }

    /**
     * Zone related stuff.
     */
    public static abstract class Zone {
        public static boolean addWatcher(ZoneWatcher watcher) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Returns the zone module's result for adding the watcher.
            return BackspinSdk.getModules().getZoneModule().addWatcher(watcher);
        }

        //FIXME: not throwing exception here
        public static ZoneWatcher createWatcher() {
            return new ZoneWatcher(BackspinSdk.getModules().getZoneModule());
        }

        public static boolean removeWatcher(ZoneWatcher watcher) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return BackspinSdk.getModules().getZoneModule().removeWatcher(watcher);
        }
    }

    /**
     * Tracking related stuff.
     */
    public static abstract class Analytics {
        public static AnalyticsEvent createEvent(String type) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Events are created by the analytics module, which startModules fills with the
            // account, app and scope ids.
            return BackspinSdk.getModules().getAnalyticsModule().createEvent(type);
        }

        public static AnalyticsConfig getConfig() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // Combines the application context with the global configuration.
            return new AnalyticsConfig(modules.getApplicationContext(), modules.getConfigurationManager().getGlobal());
        }
    }

    /**
     * Reads assets, zones, alarms and alerts of the current root venue, either synchronously from
     * stored data or through the load methods that fetch with the user token; these calls key on
     * rootVenue.getId(), not the own scope id used by Data.
     */
    @Deprecated
    public static abstract class Assets {
        public static AssetWatcher createWatcher() {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            // The watcher is bound to the root venue present at creation, which is null if none
            // has been loaded yet.
            return new AssetWatcher(modules.getAssetsModule(), rootVenue);
        }

        public static boolean addWatcher(AssetWatcher watcher) {
            BackspinSdk.throwNotInitializedExceptionIfNecessary();
            return modules.getAssetsModule().addWatcher(watcher);
        }

        public static Asset getAssetByExternalId(String externalId) {
            BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();
            // Linear search for the first asset with this external id; the match is mapped alone,
            // passed with the current zones to fillAssets, and returned, or null when none
            // matches.
            List<AssetEntity> assetEntities = modules.getDataModule().getAssets(rootVenue.getId());
            for (AssetEntity assetEntity : assetEntities) {
                if (assetEntity.externalId.equals(externalId)) {
                    Asset asset = AssetMappings.toAsset(assetEntity);
                    modules.getAssetsModule().fillAssets(Collections.singletonList(asset), getZones());
                    return asset;
                }
            }
            return null;
        }

        public static AssetPosition getAssetPosition(String assetId) {
            // Same search by internal id, returning only the position; it requires an initialized
            // SDK and a loaded root venue, which this method does not check itself.
            List<AssetEntity> assetEntities = modules.getDataModule().getAssets(rootVenue.getId());
            for (AssetEntity assetEntity : assetEntities) {
                if (assetEntity.id.equals(assetId)) {
                    Asset asset = AssetMappings.toAsset(assetEntity);
                    modules.getAssetsModule().fillAssets(Collections.singletonList(asset), getZones());
                    return asset.getPosition();
                }
            }
            return null;
        }

        public static List<AssetPosition> getAssetPositions() {
            throwNoRootVenueLoadedExceptionIfNecessary();

            List<Asset> assets = getAssets();
            modules.getAssetsModule().fillAssets(assets, getZones());

            // One entry per asset, in the order of the stored assets.
            List<AssetPosition> assetPositions = new ArrayList<>();
            for (Asset asset : assets) {
                assetPositions.add(asset.getPosition());
            }
            return assetPositions;
        }

        public static List<AssetPosition> getAssetPositions(Collection<String> assetIds) {
            throwNoRootVenueLoadedExceptionIfNecessary();
            // A null or empty id collection returns an empty list before any data is read.
            if (assetIds == null || assetIds.isEmpty()) {
                return new ArrayList<>();
            }
            List<Asset> assets = getAssets();

            modules.getAssetsModule().fillAssets(assets, getZones());

            List<AssetPosition> positions = new ArrayList<>();
            for (Asset asset : assets) {
                // Filtering happens after every asset is mapped and filled, so the work depends on
                // the total asset count rather than on assetIds.
                if (assetIds.contains(asset.getId())) {
                    positions.add(asset.getPosition());
                }
            }
            return positions;
        }

        public static List<Asset> getAssets() {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Maps every stored asset of the root venue, then passes them with the current zones
            // to fillAssets before returning them.
            List<AssetEntity> assetEntities = modules.getDataModule().getAssets(rootVenue.getId());
            List<Asset> assets = AssetMappings.toAssets(assetEntities);
            modules.getAssetsModule().fillAssets(assets, getZones());

            return assets;
        }

        public static List<Asset> getAssetsByExternalIds(Collection<String> assetExternalIds) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Only assets whose external id is in the collection are mapped, and only those are
            // passed to fillAssets.
            List<AssetEntity> assetEntities = modules.getDataModule().getAssets(rootVenue.getId());
            List<Asset> subset = new ArrayList<>();
            for (AssetEntity assetEntity : assetEntities) {
                if (assetExternalIds.contains(assetEntity.externalId)) {
                    subset.add(AssetMappings.toAsset(assetEntity));
                }
            }

            modules.getAssetsModule().fillAssets(subset, getZones());
            return subset;
        }

        public static String getUserToken() {
            throwNotInitializedExceptionIfNecessary();
            // Returns the token held by the assets module; startModules starts that module only
            // when this is non-empty.
            return modules.getAssetsModule().getUserToken();
        }

        public static List<ZoneAlarm> getZoneAlarms() {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Alarms are requested for the ids of all stored assets and then filled with those
            // assets and zones; getZoneAlarms(Collection) reads zoneAlarm.getAsset() after this
            // fill step.
            List<Asset> assets = getAssets();

            modules.getAssetsModule().fillAssets(assets, getZones());

            List<String> assetIds = new ArrayList<>();
            for (Asset asset : assets) {
                assetIds.add(asset.getId());
            }
            List<ZoneAlarm> zoneAlarms = AssetMappings.toZoneAlarms(modules.getDataModule().getZoneAlarms(rootVenue.getId(), assetIds));

            modules.getAssetsModule().fillZoneAlarms(zoneAlarms, assets, getZones());

            return zoneAlarms;
        }

        public static List<ZoneAlarm> getZoneAlarms(Collection<String> assetIds) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            if (assetIds == null || assetIds.isEmpty()) {
                return new ArrayList<>();
            }

            // Filters the full alarm list rather than querying by id. Example: ids {"a"} keep only
            // alarms whose asset id is "a".
            List<ZoneAlarm> zoneAlarms = getZoneAlarms();

            List<ZoneAlarm> zoneAlarmsOfAssets = new ArrayList<>();
            for (ZoneAlarm zoneAlarm : zoneAlarms) {
                if (assetIds.contains(zoneAlarm.getAsset().getId())) {
                    zoneAlarmsOfAssets.add(zoneAlarm);
                }
            }
            return zoneAlarmsOfAssets;
        }

        public static List<ZoneAlert> getZoneAlerts() {
            throwNoRootVenueLoadedExceptionIfNecessary();

            List<Asset> assets = getAssets();
            modules.getAssetsModule().fillAssets(assets, getZones());

            // Alerts are read for the whole root venue, then filled with the assets and zones.
            List<ZoneAlert> zoneAlerts = AssetMappings.toZoneAlerts(modules.getDataModule().getZoneAlerts(rootVenue.getId()));
            modules.getAssetsModule().fillZoneAlerts(zoneAlerts, assets, getZones());

            return zoneAlerts;
        }

        public static List<ZoneAlert> getZoneAlerts(Collection<String> assetIds) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            List<Asset> assets = getAssets();
            // Zones are read once and reused for both fill calls.
            List<com.brinovo.android.backspin.assets.model.Zone> zones = getZones();
            modules.getAssetsModule().fillAssets(assets, zones);

            // Unlike getZoneAlerts(), the alert query is keyed by asset ids only, not by root
            // venue; a null collection makes the ArrayList constructor throw NullPointerException.
            List<ZoneAlert> zoneAlerts = AssetMappings.toZoneAlerts(modules.getDataModule().getZoneAlerts(new ArrayList<>(assetIds)));
            modules.getAssetsModule().fillZoneAlerts(zoneAlerts, assets, zones);

            return zoneAlerts;
        }

        public static List<com.brinovo.android.backspin.assets.model.Zone> getZones() {
            throwNoRootVenueLoadedExceptionIfNecessary();
            // Zones come from stored asset zone data keyed by rootVenue.getId().
            List<com.brinovo.android.backspin.assets.model.Zone> zones = AssetMappings.toZones(modules.getDataModule().getAssetZones(rootVenue.getId()));
            return zones;
        }

        public static void loadAssets(final DataLoadedResultListener<List<Asset>> listener) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Fetches with the assets module's user token; the result is mapped on a worker thread
            // but not passed to fillAssets, unlike getAssets().
            modules.getDataModule().getAssets(true, getUserToken(), rootVenue.getId(), new UseCase.UseCaseCallback<AssetsUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final AssetsUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<Asset> assets = AssetMappings.toAssets(result.getAssets());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(assets);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void loadAssetsByExternalId(Collection<String> externalIds, final DataLoadedResultListener<List<Asset>> listener) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // The external ids are copied into a new ArrayList before being passed to the data
            // module.
            modules.getDataModule().getAssets(true, getUserToken(), rootVenue.getId(), new ArrayList<>(externalIds), new UseCase.UseCaseCallback<AssetsUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final AssetsUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<Asset> assets = AssetMappings.toAssets(result.getAssets());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(assets);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void loadPositions(final DataLoadedResultListener<List<AssetPosition>> listener) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            modules.getDataModule().getAssets(true, getUserToken(), rootVenue.getId(), new UseCase.UseCaseCallback<AssetsUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final AssetsUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Positions are taken from assets mapped by AssetMappings alone,
                            // without fillAssets or zones.
                            List<AssetPosition> positions = new ArrayList<>();
                            for (Asset asset : AssetMappings.toAssets(result.getAssets())) {
                                positions.add(asset.getPosition());
                            }
                            final List<AssetPosition> finalPositions = positions;
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(finalPositions);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void loadPositions(Collection<String> assetIds, final DataLoadedResultListener<List<AssetPosition>> listener) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Same as loadPositions(listener) but the request is restricted to the given asset
            // ids.
            modules.getDataModule().getAssets(true, getUserToken(), rootVenue.getId(), new ArrayList<>(assetIds), new UseCase.UseCaseCallback<AssetsUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final AssetsUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<AssetPosition> positions = new ArrayList<>();
                            for (Asset asset : AssetMappings.toAssets(result.getAssets())) {
                                positions.add(asset.getPosition());
                            }
                            final List<AssetPosition> finalPositions = positions;
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(finalPositions);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void loadZoneAlarms(final DataLoadedResultListener<List<ZoneAlarm>> listener) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Alarms are mapped but not filled with assets or zones, unlike getZoneAlarms().
            modules.getDataModule().getZoneAlarms(true, getUserToken(), rootVenue.getId(), new UseCase.UseCaseCallback<AssetZoneAlarmUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final AssetZoneAlarmUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<ZoneAlarm> zoneAlarms = AssetMappings.toZoneAlarms(result.getAlarms());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(zoneAlarms);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void loadZoneAlarms(Collection<String> assetIds, final DataLoadedResultListener<List<ZoneAlarm>> listener) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Same as loadZoneAlarms(listener) but restricted to the given asset ids, copied into
            // a new list.
            modules.getDataModule().getZoneAlarms(true, getUserToken(), rootVenue.getId(), new ArrayList<>(assetIds), new UseCase.UseCaseCallback<AssetZoneAlarmUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final AssetZoneAlarmUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<ZoneAlarm> zoneAlarms = AssetMappings.toZoneAlarms(result.getAlarms());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(zoneAlarms);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void loadZoneAlerts(final DataLoadedResultListener<List<ZoneAlert>> listener) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Alerts are mapped but not filled with assets or zones, unlike getZoneAlerts().
            modules.getDataModule().getZoneAlerts(true, getUserToken(), rootVenue.getId(), new UseCase.UseCaseCallback<GetAssetZoneAlertsUseCase.Response>() {
                @Override
                public void onSuccess(final GetAssetZoneAlertsUseCase.Response result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<ZoneAlert> zoneAlerts = AssetMappings.toZoneAlerts(result.getAlerts());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(zoneAlerts);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static void loadZones(final DataLoadedResultListener<List<com.brinovo.android.backspin.assets.model.Zone>> listener) {
            throwNoRootVenueLoadedExceptionIfNecessary();

            // Zones are requested without a user token, unlike the other load methods of this
            // class.
            modules.getDataModule().getAssetZones(true, rootVenue.getId(), new UseCase.UseCaseCallback<AssetZoneUseCase.ResponseValue>() {
                @Override
                public void onSuccess(final AssetZoneUseCase.ResponseValue result) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<com.brinovo.android.backspin.assets.model.Zone> zones = AssetMappings.toZones(result.getZones());
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(zones);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(DataError error) {
                    listener.onError(error);
                }
            });
        }

        public static boolean removeWatcher(AssetWatcher watcher) {
            throwNotInitializedExceptionIfNecessary();
            // Returns the assets module's result for removing the watcher.
            return modules.getAssetsModule().removeWatcher(watcher);
        }

        public static void setUserToken(String userToken) {
            throwNotInitializedExceptionIfNecessary();
            // The assets module is not started or restarted here; startModules does that on its
            // next run when the token is non-empty.
            modules.getAssetsModule().setUserToken(userToken);
            // the user token is passed to the web socket connection, so the subscriptions are recreated here
            getModules().getSubscriptions().closeAll();
            // Subscriptions made through Events before this call are not carried over to the new
            // instance. The Stomp connection uses the config's web socket url, an HTTP client
            // built from the same DataConfig, and the new token.
            getModules().setSubscriptions(new Subscriptions(new GsonParser(), new Stomp(getModules().getDataModule().getConfig().getWebSocketUrl(), ServiceProvider.INSTANCE.createHttpClientBuilder(getModules().getDataModule().getConfig()).build(), userToken), 2000));
        }
    }
}
