/*
 * Stand-in for the Flic button library (io.flic.lib), which no registry serves: only the members the
 * app calls. The buttons belong to the Flic app (io.flic.app): a grab opens its grab screen, its result
 * names the button, and the button's clicks come back as broadcasts (FlicBroadcastReceiver).
 */
package io.flic.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FlicManager {

    static final String FLIC_APP = "io.flic.app";
    static final String ACTION_GRAB = "io.flic.app.GRAB_BUTTON";
    static final int GRAB_REQUEST_CODE = 52875;

    static String appId;
    static String appSecret;
    static String appName;

    private final Context context;

    private FlicManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void setAppCredentials(String id, String secret, String name) {
        appId = id;
        appSecret = secret;
        appName = name;
    }

    /**
     * Calls back at once with a manager; throws when the Flic app is not installed.
     */
    public static void getInstance(Context context, FlicManagerInitializedCallback callback) {
        try {
            context.getPackageManager().getPackageInfo(FLIC_APP, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FlicAppNotInstalledException("Flic app is not installed");
        }
        callback.onInitialized(new FlicManager(context));
    }

    public void initiateGrabButton(Activity activity) {
        Intent intent = new Intent(ACTION_GRAB).setPackage(FLIC_APP)
                .putExtra("appId", appId).putExtra("appSecret", appSecret).putExtra("appName", appName);
        activity.startActivityForResult(intent, GRAB_REQUEST_CODE);
    }

    /**
     * The grabbed button from the grab screen's result, or null when none was grabbed.
     */
    public FlicButton completeGrabButton(int requestCode, int resultCode, Intent data) {
        if (requestCode != GRAB_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) return null;
        String id = data.getStringExtra(FlicBroadcastReceiver.EXTRA_BUTTON_ID);
        if (id == null) return null;
        return new FlicButton(context, id, data.getStringExtra(FlicBroadcastReceiver.EXTRA_BUTTON_NAME));
    }
}
