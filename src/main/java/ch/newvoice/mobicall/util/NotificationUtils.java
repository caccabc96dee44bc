/*
 * Builds Android notifications with NotificationCompat.Builder and returns them without posting
 * them. createMessageNotification makes a message notification with the default sound, a
 * caller-given vibration pattern and a fixed group key. notificationLatestEventInfo makes an
 * inbox-style notification and may add a second line built from the BLE button values in the
 * application's shared preferences. Neither method keeps state between calls.
 */
package ch.newvoice.mobicall.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobilib.R;

public class NotificationUtils {

    /**
     * The channel id goes both to the builder constructor and to setChannelId, so the same id is
     * set either way. DEFAULT_SOUND asks only for the default sound, not default vibration, so
     * vibPattern alone sets how it vibrates. The fixed group key "nv_mobichat_msg" puts every
     * notification built here into one system group.
     */
    public static Notification createMessageNotification(int iconId, CharSequence title, CharSequence description,
                                                         long when, PendingIntent contentIntent, Context context, long[] vibPattern
        , String channelId) {
        return new NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(description)
            .setSmallIcon(iconId)
            .setWhen(when)
            .setVibrate(vibPattern)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setGroup("nv_mobichat_msg")
            .setContentIntent(contentIntent)
            .setChannelId(channelId)
            .build();
    }

    public static Notification notificationLatestEventInfo(int iconId, CharSequence title, CharSequence description,
                                                         long when, PendingIntent contentIntent, Context context, String channelId) {
        // The first inbox line repeats description, so the expanded view shows the same text as
        // the collapsed content text.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(description);

        /*
         * Adds a line with the BLE button state, except for SIP notifications
         */
        boolean bleEnabled = NApplication.getApplicationSharedPreferences().getBoolean(PrefKey.KEY_CONFIG_BLE_BUTTON, false);
        // The preference defaults to false, so the extra line appears only when the BLE button
        // setting was saved as true. A title containing "SIP" (case-sensitive) skips it. The title
        // must not be null, because toString() is called on it.
        if (bleEnabled && !title.toString().contains("SIP")) {
            // These three keys are string literals here, not PrefKey constants. Each one reads as
            // null when it is not stored.
            String name = NApplication.getApplicationSharedPreferences().getString("bleBtnNameKey", null);
            String status = NApplication.getApplicationSharedPreferences().getString("bleBtnStatusKey", null);
            String battery = NApplication.getApplicationSharedPreferences().getString("bleBtnBatteryLevelKey", null);
            // Name and status are both required, and battery is optional. For example, name "Btn1"
            // and status "connected" give "Btn1: connected". Adding battery "80" gives "Btn1:
            // connected | " plus the beacon_battery text plus " 80".
            if (status != null && name != null) {
                if (battery == null) {
                    inboxStyle.addLine(name + ": " + status);
                } else {
                    inboxStyle.addLine(name + ": " + status + " | " + context.getResources().getString(R.string.beacon_battery) + " " + battery);
                }
            }
        }

        // Unlike createMessageNotification, this sets no vibration, default sound or group.
        return new NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(description)
            .setSmallIcon(iconId)
            .setWhen(when)
            .setContentIntent(contentIntent)
            .setChannelId(channelId)
            .setStyle(inboxStyle)
            .build();
    }
}
