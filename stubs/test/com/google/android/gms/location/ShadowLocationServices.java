/*
 * Stand-in for the Google Play services app behind play-services-location (not the real service): on a device
 * that app answers the fused location client and the settings client; here nothing would. This Robolectric
 * shadow of LocationServices (named in src/test/resources/robolectric.properties, so the start and the tests
 * both have it) hands out clients whose members that the app calls are answered from the device's own
 * location providers, Robolectric's LocationManager; any other member throws.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(FusedLocationProviderClient.class, new FusedClient(manager(context)));
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        LocationManager manager = manager(context);
        return client(SettingsClient.class, (proxy, method, args) -> {
            if (!is(method, "checkLocationSettings", LocationSettingsRequest.class)) throw new UnsupportedOperationException(method.toString());
            if (manager.isLocationEnabled()) return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
            // location is off: resolved, as on a device, by the user switching it on in the system settings
            PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location is off", settings)));
        });
    }

    /** The fused client: last, current and continuous fixes from the enabled providers (GPS and network). */
    private static final class FusedClient implements InvocationHandler {
        private final LocationManager manager;
        private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        FusedClient(LocationManager manager) {
            this.manager = manager;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (is(method, "getLastLocation")) {
                Location last = null;
                for (String provider : manager.getProviders(true)) {
                    Location l = manager.getLastKnownLocation(provider);
                    if (l != null && (last == null || l.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) last = l;
                }
                return Tasks.forResult(last);
            }
            if (is(method, "getCurrentLocation", int.class, CancellationToken.class)) {
                String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                        : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
                if (provider == null) return Tasks.forResult(null); // location off: no fix, as on a device
                TaskCompletionSource<Location> current = new TaskCompletionSource<>();
                manager.getCurrentLocation(provider, null, Runnable::run, current::setResult);
                return current.getTask();
            }
            if (is(method, "requestLocationUpdates", LocationRequest.class, LocationCallback.class, Looper.class)) {
                LocationCallback callback = (LocationCallback) args[1];
                LocationListener listener = l -> callback.onLocationResult(LocationResult.create(Collections.singletonList(l)));
                listeners.put(callback, listener);
                long interval = ((LocationRequest) args[0]).getIntervalMillis();
                for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                    manager.requestLocationUpdates(provider, interval, 0f, listener, (Looper) args[2]);
                return Tasks.forResult(null);
            }
            if (is(method, "removeLocationUpdates", LocationCallback.class)) {
                LocationListener listener = listeners.remove(args[0]);
                if (listener != null) manager.removeUpdates(listener);
                return Tasks.forResult(null);
            }
            throw new UnsupportedOperationException(method.toString());
        }
    }

    /** The device's location manager (the application's: Robolectric keeps fixes per manager). */
    private static LocationManager manager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static <T> T client(Class<T> type, InvocationHandler members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getDeclaringClass() == Object.class ? method.invoke(members, args) : members.invoke(proxy, method, args)));
    }

    private static boolean is(Method method, String name, Class<?>... parameters) {
        return method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), parameters);
    }
}
