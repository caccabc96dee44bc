package at.newvoice.mobicall.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.utils.LocationUtil;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Locale;

public class LocationService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy; every static accessor treats null as no service
     * running.
     */
    private static @Nullable
    LocationService INSTANCE = null;
    private static final String LOG_TAG = "MCALL";

    private @Nullable
    LocationManager mLocationManager = null;
    private @Nullable
    FusedLocationProviderClient mLocationProvider = null;
    private @Nullable
    Location mLatestLocation = null;
    /**
     * Bound to the main looper, so location updates, the delayed current-location fetch and the
     * stop job all run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private long fetchingEndTimeStamp = 0;
    private boolean isFetchingLocation = false;
    /**
     * A single Runnable instance, so removeCallbacks in fetchLocationForDuration can cancel the
     * stop that was posted earlier.
     */
    private final Runnable fetchStopJob = this::stopLocationFetching;


    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationProvider = LocationServices.getFusedLocationProviderClient(this);
        configFromSharedPreferences();
        // Published only after the providers exist, so canLocate and triggerCurrentLocationRefresh
        // never reach a null LocationManager or provider through it.
        INSTANCE = this;
    }

    /**
     * START_STICKY lets the system recreate the service after killing it, possibly with a null
     * intent; the intent is not read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        L.d(LOG_TAG, "LocationService started");

        // Needs only the permission, not active location services. Only a single fetch runs;
        // continuous updates wait for fetchLocationForDuration.
        fetchInitialLocation();

        // Continuous fetching is not started here; it is triggered from outside when a location is needed.

        return Service.START_STICKY;
    }

    public void cleanup() {
        stopLocationFetching();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // INSTANCE is cleared before updates are stopped, so static calls already see no service
        // while cleanup runs.
        INSTANCE = null;
        L.d(LOG_TAG, "LocationService service destroyed");
        cleanup();
        mHandler.removeCallbacksAndMessages(null);
        NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void configFromSharedPreferences() {
        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();

        prefs.registerOnSharedPreferenceChangeListener(this);
        readConfigurationFromSharedPreferences(prefs);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        readConfigurationFromSharedPreferences(prefs);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources of this service resolve in the language chosen by nvContextWrapper instead of
        // the device locale.
        super.attachBaseContext(nvContextWrapper.wrap(newBase, new Locale(nvContextWrapper.getLanguage())));
    }

    /**
     * @return If the location service is currently active (e.g. created by the app, and not destroyed (w/o restart)).
     */
    public static @Nullable
    LocationService getInstance() {
        return INSTANCE;
    }

    /**
     * Location can only be accurately delivered, if permission is given, and the location services on the phone are active (GPS or Network).
     *
     * @return Whether the location service can deliver a location.
     */
    public static boolean canLocate() {
        // The null check must stay first so the instance methods are only reached when a service
        // exists.
        return INSTANCE != null
                && INSTANCE.checkRequiredPermissions()
                && INSTANCE.checkLocationServicesActive();
    }

    /**
     * Forces the location service to fetch the current location once.
     */
    public static void triggerCurrentLocationRefresh() {
        LocationService inst = LocationService.getInstance();
        if (inst == null) {
            L.w(LOG_TAG, "[LocationService] Can not trigger update: No active location service!");
            return;
        }
        if (!inst.checkRequiredPermissions()) {
            L.e(LOG_TAG, "[LocationService] Can not trigger update: Required permissions missing!");
            return;
        }
        if (!inst.checkLocationServicesActive()) {
            L.e(LOG_TAG, "[LocationService] Can not trigger update: Location services deactivated!");
            return;
        }

        // fetchLocation repeats the checks above; they are done here as well so the log shows
        // which one failed.
        inst.fetchLocation(null);
    }

    /**
     * @return Returns the last accepted location of the service, or null if no service is running.
     */
    public static @Nullable
    Location getLatestLocation() {
        LocationService instance = LocationService.getInstance();
        if (instance == null) {
            L.e(LOG_TAG, "Not delivering latest location: No service running.");
            return null;
        }
        return instance.mLatestLocation;
    }

    // CONTROLING

    /**
     * Will trigger the update of the current location. This will trigger a single location fetch!
     *
     * @param callback If supplied, the callback receives a "tick", if the location was updated
     * @return Whether the location is being fetched. False if permissions are missing or location services are off.
     */
    public boolean fetchLocation(@Nullable OnLocationUpdateListener callback) {
        if (!checkRequiredPermissions()) return false;
        if (!checkLocationServicesActive()) return false;

        fetchCurrentLocation(callback);

        return true;
    }

    /**
     * Will fetch location for the set amount of time.
     *
     * @param durationMs The time in milliseconds for which the location should be fetched (requested from the system).
     * @return Whether the location is being fetched. False if permissions are missing or location services are off.
     */
    public boolean fetchLocationForDuration(long durationMs) {
        if (!checkRequiredPermissions() || !checkLocationServicesActive()) {
            L.w("NOT fetching location: Permission missing, or location services deactivated on the phone");
            return false;
        }

        // Make sure to keep the location fetching for at least durationMS
        fetchingEndTimeStamp = Math.max(fetchingEndTimeStamp, SystemClock.uptimeMillis() + durationMs);
        // Only one stop may stay pending, otherwise an earlier, shorter one would end fetching too
        // soon.
        mHandler.removeCallbacks(fetchStopJob);
        mHandler.postAtTime(fetchStopJob, fetchingEndTimeStamp);

        startLocationFetching(); // Will also fetch the current location after two seconds, so we have a new location value fast, when requested.

        return true;
    }

    /**
     * Will fetch location from the system when a new one is available.
     */
    @SuppressWarnings("MissingPermission") // No Permission Checking, is done in a layer above
    private void startLocationFetching() {
        // A second requestLocationUpdates while fetching is skipped, so extending the window only
        // moves the stop time.
        if (isFetchingLocation) return;

        isFetchingLocation = true;

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(500);

        // The settings check runs asynchronously and does not hold back the request below. A
        // ResolvableApiException is handed to the permissions owner for resolution, and success
        // clears it.
        checkLocationRequestSettingsAreMet(locationRequest);


        // Updates arrive on the main looper every 500 ms at high accuracy. The one-shot fetch 2000
        // ms later is posted each time fetching starts, independent of these updates.
        mLocationProvider.requestLocationUpdates(locationRequest, locationCallback, mHandler.getLooper());
        L.i("Location requesting started.");

        // Present the app the current location right away
        mHandler.postDelayed(() -> fetchCurrentLocation(null), 2000);
    }

    private void checkLocationRequestSettingsAreMet(@NonNull LocationRequest request) {
        L.i("Checking location settings... ");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request);
        builder.setAlwaysShow(true);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build());
        task.addOnFailureListener(e -> {
            L.w(" ... location request needs NOT met: " + e);

            if (e instanceof ResolvableApiException) {
                NApplication.CONTEXT.getPermissionsOwner().setLocationResolvableExceptionReceived((ResolvableApiException) e);
            }
        });
        task.addOnSuccessListener(locationSettingsResponse -> {
            NApplication.CONTEXT.getPermissionsOwner().setLocationResolvableExceptionReceived(null);
            L.i(" ... location request needs met.");
        });
    }

    /**
     * Stops the active location request. If not fetching, does nothing.
     */
    private void stopLocationFetching() {
        // Idempotent, because both the stop job and cleanup call it.
        if (!isFetchingLocation) { return; }

        isFetchingLocation = false;

        mLocationProvider.removeLocationUpdates(locationCallback);

        L.i(LOG_TAG, "Location requesting stopped.");
    }


    // STARTUP
    private void fetchInitialLocation() {
        if (!checkRequiredPermissions()) return;

        // Both results pass through checkIncomingFix, so the cached last location can be replaced
        // by the current one once it arrives.
        fetchLastLocation();
        fetchCurrentLocation(null);
    }


    // SUBS
    private boolean checkRequiredPermissions() {
        // Either fine or coarse location permission is sufficient.

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // When FINE Location is available, the app can receive GPS coordinates.
        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission can be used for an approximate location.
        } else {
            L.w(LOG_TAG, "LocationService: Required Permissions NOT given");
            return false;
        }

        return true;
    }

    private boolean checkLocationServicesActive() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    // LOCATION FETCHING
    @SuppressWarnings("MissingPermission") // No Permission Checking, is done in a layer above
    private void fetchCurrentLocation(@Nullable OnLocationUpdateListener callback) {
        // The token never reports cancellation, so the request ends only when the fused provider
        // completes or fails.
        mLocationProvider.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationToken() {
            public boolean isCancellationRequested() { return false; }
            @NonNull public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener onTokenCanceledListener) { return this; }
            }).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    L.w(LOG_TAG, "Getting the current location did NOT succeed in time!");
                    return;
                }
                Location location = task.getResult();
                if (location == null) {
                    L.w(LOG_TAG, "Getting the current location did NOT deliver a location!");
                    return;
                }

                checkIncomingFix(location);
                // The callback receives mLatestLocation, which is still the previous fix when this
                // one was dismissed.
                if (callback != null && mLatestLocation != null) {
                    callback.onNewLocation(mLatestLocation);
                }
            });
    }

    @SuppressWarnings("MissingPermission") // No Permission Checking, is done in a layer above
    private void fetchLastLocation() {
        // Only success is handled; a failed task is not logged.
        mLocationProvider.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                checkIncomingFix(location);
            } else {
                L.e("NO last location known to the system! Indicates something is broken (phone, Google play services, ...)");
            }
        });
    }

    private void checkIncomingFix(Location candidate) {
        Log.d(LOG_TAG, "Checking fix from: " + candidate.getProvider() + ". Age: " + LocationUtil.getLocationAgeMs(candidate) + "ms. Accuracy: " + candidate.getAccuracy() + "m.");

        // Fixes are compared only while the known one is at most 10000 ms old; otherwise any
        // candidate replaces it, even an older one.
        if (mLatestLocation != null && LocationUtil.getLocationAgeMs(mLatestLocation) <= 10000) {
            // Positive means the candidate is newer: a known fix 8000 ms old and a candidate 2000
            // ms old give 6000. A candidate of equal age, or up to 3000 ms older, is kept only
            // with an accuracy of at most 90% of the known one, so 20 m known allows up to 18 m.
            long timeTraveled = LocationUtil.getLocationAgeMs(mLatestLocation) - LocationUtil.getLocationAgeMs(candidate);

            if (timeTraveled < -3000) {
                // The incoming fix is more than 3 seconds older than the known location: dismiss it

                L.d(LOG_TAG, "Dismissing incoming fix: Is significantly older than already known location.");
                return;
            } else if (timeTraveled > 0) {
                // The new fix is newer than the old one. Preferably we'd use this one.
                // But only if it's reasonably accurate ...
                double maxRelativeAccuracyLoss = 0.75;
                // Accuracy is a radius, so larger is worse. With 30 m known, a newer 40 m fix
                // passes (30 is not above 30) and a newer 41 m fix is dismissed (30.75 > 30).
                if (candidate.getAccuracy() * maxRelativeAccuracyLoss > mLatestLocation.getAccuracy()) {
                    L.d(LOG_TAG, "Dismissing incoming fix: Is newer but a lot less accurate than already known location.");
                    return;
                }
            } else { // timeTraveled <= 0
                // If it is older: The fix must be noticeably more accurate than the known one
                if (candidate.getAccuracy() > mLatestLocation.getAccuracy() * 0.9) {
                    L.d(LOG_TAG, "Dismissing incoming fix: Is older and not more accurate than already known location.");
                    return;
                }
            }
        }
        acceptNewCurrentLocation(candidate);
    }

    private void acceptNewCurrentLocation(@NonNull Location newLocation) {
        mLatestLocation = newLocation;

        L.h(LOG_TAG, "New location accepted! Age: " + LocationUtil.getLocationAgeMs(newLocation) + "ms. Accuracy: " + newLocation.getAccuracy() + "m. At " + newLocation.getLatitude() + ", " + newLocation.getLongitude());
    }

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            super.onLocationResult(result);
            // One result may carry several fixes. Each is checked in order, so a later one
            // competes with an earlier one just accepted.
            for (Location location : result.getLocations()) {
                checkIncomingFix(location);
            }
        }

    };


    // CONFIG
    private void readConfigurationFromSharedPreferences(@NonNull SharedPreferences prefs) {

    }


    // ADAPTION
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not offered.
        return null;
    }
}
