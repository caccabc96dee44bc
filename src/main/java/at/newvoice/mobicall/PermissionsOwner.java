package at.newvoice.mobicall;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.utils.ListenerList;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsOwner implements Application.ActivityLifecycleCallbacks {

    /**
     * Notifies about changed permission states
     */
    public interface IPermissionsChangedListener {

        void onPermissionsChanged();

    }

    /**
     * All permissions to run everything smoothly
     */
    private static final String[] basePermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
    };

    /**
     * All Bluetooth permissions required starting with API level 31
     */
    private static final String[] bluetoothPermissions = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /** Whether "Do Not Disturb Override" is granted */
    private boolean isDoNotDisturbOverridePermissionGranted = false;

    /** Whether location services are enabled (globally) */
    private boolean isLocationServicesActive = false;

    /** whether location permission is granted */
    private boolean isLocationPermissionGranted = false;

    /** Whether appear-on-top permission is granted */
    private boolean isAppearOnTopPermissionGranted = false;

    /** Whether battery optimisation is deactivated */
    private boolean isBatteryOptimisationDeactivated = false;

    /** Whether notifications are granted */
    private boolean isNotificationPermissionGranted = false;

    /** flags which permission was granted or denied */
    private final HashMap<String, Boolean> basePermissionStates = new HashMap<>();
    private final HashMap<String, Boolean> bluetoothPermissionStates = new HashMap<>();

    /** whether location services setting resolve action is needed */
    @Nullable
    private ResolvableApiException locationServiceResolvableApiException = null;

    private final ListenerList<IPermissionsChangedListener> listenerList = new ListenerList<>();

    /**
     * check whether location settings are good enough
     * @return true if location settings are good enough
     */
    public boolean isLocationServiceSettingsGoodEnough() {
        return locationServiceResolvableApiException == null;
    }

    public void setLocationResolvableExceptionReceived(
            @Nullable ResolvableApiException resolvableLocationSettingsException
    ) {
        boolean canResolveLocationServiceSettingsOld =
                this.locationServiceResolvableApiException != null;
        boolean canResolveLocationServiceSettingsNew =
                resolvableLocationSettingsException != null;

        this.locationServiceResolvableApiException = resolvableLocationSettingsException;

        if (canResolveLocationServiceSettingsOld != canResolveLocationServiceSettingsNew) {
            listenerList.postRunPerElement(IPermissionsChangedListener::onPermissionsChanged);
        }
    }

    /**
     * asks the user to fix location services settings if possible. Will try
     * one time automatically.
     *
     * May or may not show a dialog to the user
     */
    public void resolveLocationSettings(Activity activity) {
        if (this.locationServiceResolvableApiException == null) {
            return;
        }

        try {
            this.locationServiceResolvableApiException.startResolutionForResult(
                    activity, 494
            );
        } catch (IntentSender.SendIntentException e) {
            L.e("Could *NOT* resolve location service settings: " + e);
        }

        // clear it, a later location settings check sets it again if still needed
        this.locationServiceResolvableApiException = null;
    }

    /**
     * create the permission owner
     * @param application application start base to register callbacks
     */
    public PermissionsOwner(NApplication application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    private void checkPermissions(Context context) {
        checkBasePermissions(context);
        checkBluetoothPermissions(context);

        isDoNotDisturbOverridePermissionGranted = checkDoNotDisturbOverridePermission(context);
        isLocationServicesActive = checkLocationServicesActive(context);
        isAppearOnTopPermissionGranted = checkAppearOnTopPermissionGranted(context);
        isBatteryOptimisationDeactivated = checkBatteryOptimisationDeactivated(context);
        isLocationPermissionGranted = checkLocationPermissionGranted(context);
        isNotificationPermissionGranted = checkIsNotificationPermissionGranted(context);

        listenerList.postRunPerElement(IPermissionsChangedListener::onPermissionsChanged);
    }

    /**
     * registers a listener to detect permission changes
     * @param listener the listener
     */
    public void addListener(IPermissionsChangedListener listener) {
        listenerList.add(listener);
    }

    /**
     * removes a previously added listener
     * @param listener the listener
     */
    public void removeListener(IPermissionsChangedListener listener) {
        listenerList.remove(listener);
    }

    private void checkBasePermissions(Context context) {
        for (String permission : basePermissions) {
            basePermissionStates.put(
                    permission,
                    ContextCompat.checkSelfPermission(context, permission)
                            == PackageManager.PERMISSION_GRANTED
            );
        }
    }

    /**
     * @return whether all base permissions are granted
     */
    public boolean areAllBasePermissionsGranted() {
        return getNotGrantedBasePermissions().size() < 1;
    }

    /**
     * @return all permissions that are not granted yet
     */
    public List<String> getNotGrantedBasePermissions() {
        List<String> permissions = new ArrayList<>();

        for (Map.Entry<String, Boolean> entry: basePermissionStates.entrySet()) {
            if (!entry.getValue()) {
                permissions.add(entry.getKey());
            }
        }

        return permissions;
    }

    /**
     * requests all permissions required for normal app operation
     */
    public void requestAllBasePermissions(Activity activity) {
        ActivityCompat.requestPermissions(
                activity, basePermissions, 9483
        );
    }

    private void checkBluetoothPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // before API level 31 Bluetooth permissions are included automatically
            for (String permission: bluetoothPermissions) {
                bluetoothPermissionStates.put(permission, true);
            }
            return;
        }

        for (String permission : bluetoothPermissions) {
            bluetoothPermissionStates.put(
                    permission,
                    ContextCompat.checkSelfPermission(context, permission)
                            == PackageManager.PERMISSION_GRANTED
            );
        }
    }

    /**
     * @return whether all Bluetooth permissions are granted
     */
    public boolean areAllBluetoothPermissionsGranted() {
        return getNotGrantedBluetoothPermissions().size() < 1;
    }

    /**
     * @return all permissions that are not granted yet
     */
    public List<String> getNotGrantedBluetoothPermissions() {
        List<String> permissions = new ArrayList<>();

        for (Map.Entry<String, Boolean> entry: bluetoothPermissionStates.entrySet()) {
            if (!entry.getValue()) {
                permissions.add(entry.getKey());
            }
        }

        return permissions;
    }

    /**
     * requests all Bluetooth permissions
     */
    public void requestAllBluetoothPermissions(Activity activity) {
        L.d("Requesting Bluetooth permissions..");
        ActivityCompat.requestPermissions(
                activity, bluetoothPermissions, 9485
        );
    }

    /**
     * @return true, if "Do Not Disturb Override" is granted. WIll always return true for APIs
     * prior to 23. Otherwise, please only call from Activity::onResume in order to detect changes
     * in system settings.
     */
    public boolean isDoNotDisturbOverridePermissionGranted() {
        return isDoNotDisturbOverridePermissionGranted;
    }

    private static boolean checkDoNotDisturbOverridePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        // should never be possible..
        if (manager == null) {
            L.e(
                    "Can not check do not disturb override: No notification" +
                        " manager available in system (WTF). Fallback to 'granted'"
            );
            return true;
        } else {
            // otherwise: Check
            return manager.isNotificationPolicyAccessGranted();
        }
    }

    /**
     * requests the Do Not Disturb Override permission from the user by opening the system settings
     */
    public void requestDoNotDisturbOverridePermission(Context context) {
        L.i("Request permission to change Do Not Disturb State!");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        }
    }

    /**
     * opens a dialog to lead the user to the Do Not Disturb permission grant process
     * @param context the context to access dialog and resources from
     */
    public void showDoNotDisturbPermissionRequestDialogIfNecessary(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (isDoNotDisturbOverridePermissionGranted) {
            return;
        }

        final ADialog dlg = new ADialog(context);
        dlg.setTitle(context.getString(R.string.do_not_disturb_permission));
        dlg.setMessage(context.getString(R.string.do_not_disturb_permission_explanation));
        dlg.setType(ADialog.Type.question);
        dlg.setButton(
            context.getString(R.string.dialog_btn_ok),
            e -> {
                dlg.dismiss();
                requestDoNotDisturbOverridePermission(context);
            }
        );
        dlg.setButton2(context.getString(R.string.dialog_btn_cancle), e -> dlg.dismiss());
        dlg.show();
    }

    /**
     * @return whether location services are active
     */
    public boolean isLocationServicesActive() {
        return isLocationServicesActive;
    }

    private static boolean checkLocationServicesActive(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE
        );

        if (manager == null) {
            L.e("No location manager available. Interpret as location service not active.");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        } else {
            try {
                return Settings.Secure.getInt(
                        context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE,
                        Settings.Secure.LOCATION_MODE_OFF
                ) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Exception e) {
                L.e("Could not check if location services are active. Assuming: No. " + e);
                return false;
            }
        }
    }

    /**
     * creates an intent that opens the system location source settings
     * @return the created intent
     */
    public Intent getActivateLocationServicesIntent() {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * @return whether location permission are granted
     */
    public boolean isLocationPermissionGranted() {
        return isLocationPermissionGranted;
    }

    private static boolean checkLocationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
    }

    /**
     *  requests the location permission. The result will be delivered asynchronously in a
     *  specified callback.
     */
    public void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(
                activity,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                9256
        );
    }

    /**
     * @return true, if "Notification" permission is granted. Will always return true for APIs
     * prior to 13.
     */
    public boolean isNotificationPermissionGranted() {
        return isNotificationPermissionGranted;
    }

    private static boolean checkIsNotificationPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return ContextCompat.checkSelfPermission(
                context,  Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * requests the Notification permission from the user. Only available on Android 13 and later.
     */
    public void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            L.e("Did request POST_NOTIFICATION permission on pre-13 phone. Aborted.");
            return;
        }

        ActivityCompat.requestPermissions(
                activity,
                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                9258
        );
    }

    /**
     * @return whether the appear on top permissions are granted. Will always return true for
     * APIs prior to SDK 23. Please only call from onResume in order to detect changes that are
     * done in system settings.
     */
    public boolean isAppearOnTopPermissionGranted() {
        return isAppearOnTopPermissionGranted;
    }

    private static boolean checkAppearOnTopPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(context);
    }

    /**
     * open permission grant page for the "appear over other apps" permission to the user
     * @param activity the host activity
     */
    public void requestAppearOnTopPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        activity.startActivityForResult(
                new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getApplication().getPackageName())
                ),
                9492
        );
    }

    /**
     * @return whether the app is whitelisted from battery optimisation (or does not know whats that)
     */
    public boolean isBatteryOptimisationDeactivated() {
        return isBatteryOptimisationDeactivated;
    }

    private static boolean checkBatteryOptimisationDeactivated(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean allowBatteryOptimisations = NApplication.getApplicationSharedPreferences().
                getBoolean("cbAllowBatteryOptimizations",true);

        if (!allowBatteryOptimisations) {
            return true;
        }

        // query permission..
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // bad..
        if (manager == null) {
            L.w("No access to PowerManager. Weird! Running in emulator? Fallback to 'deactivated'");
            return true;
        }

        return manager.isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName());
    }

    /**
     * asks the user to whitelist the app from battery optimisation
     */
    public void requestBatteryOptimisationDeactivation(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        appSettingsIntent.setData(Uri.parse("package:" +
                context.getApplicationContext().getPackageName()));
        if (Utils.doesThisActivityExist(context, appSettingsIntent)) {
            context.startActivity(appSettingsIntent);
            return;
        }

        // If the app can not be whitelisted from battery saving, disable that function
        // and do not ask again
        NApplication.getApplicationSharedPreferences().edit()
                .putBoolean("cbAllowBatteryOptimizations", false).apply();

        isBatteryOptimisationDeactivated = true;
        L.e("MCALL", "Can not apply battery optimization. Do not ask anymore!");
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        checkPermissions(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        checkPermissions(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // unused
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // unused
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // unused
    }

    @Override
    public void onActivitySaveInstanceState(
            @NonNull Activity activity, @NonNull Bundle outState) {
        // unused
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // unused
    }

}
