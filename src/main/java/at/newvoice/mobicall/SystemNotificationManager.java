/*
 * Wraps the system NotificationManager, which is fetched lazily on first use; on Android 8 and
 * later the alarm and service notification channels are created at that same moment. Every public
 * method calls initIfNecessary first, so the channels exist before any notification is posted or a
 * channel id is handed out. notifyAlarm posts an alarm entry that opens the records screen when
 * tapped. The three-argument notify posts a full-screen alert under one fixed id.
 */
package at.newvoice.mobicall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.log.L;

public class SystemNotificationManager {

    /**
     * Suffix of the extra key that carries the notification id; the full key is the package name,
     * a dot, then this value.
     */
    public static final String NOTIFICATION_ID = "AlarmNotificationID";
    private static final String MOBICALL_NOTIFICATION_CHANNEL_NAME  = "Mobicall Notifications";
    private static final String ALARM_NOTIFICATION_CHANNEL_NAME = "Alarm Notifications";
    private static final String ALARM_NOTIFICATION_CHANNEL_ID = "alarm_notifications";
    private static final String MOBICALL_SERVICE_NOTIFICATION_CHANNEL_ID = "mobicall_notifications";

    /**
     * Null until initIfNecessary first runs; every other method reaches it only through that call.
     */
    private NotificationManager notificationManager;

    /**
     * check whether the user has granted notification policy access. On API levels below 23
     * always returns true.
     *
     * @return true if the user has granted notification policy access
     */
    public boolean isNotificationAccessGranted() {
        // This checks notification policy (Do Not Disturb) access, not whether notifications may
        // be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initIfNecessary();
            return notificationManager.isNotificationPolicyAccessGranted();
        }

        return true;
    }

    /** posts a notification - check isNotificationAccessGranted! */
    public void notify(int id, Notification notification) {
        initIfNecessary();
        notificationManager.notify(id, notification);
    }

    /** removes a notification again */
    public void cancelNotification(int id) {
        initIfNecessary();
        notificationManager.cancel(id);
    }

    /** returns the Mobicall Notification Channel id */
    public String getMobicallServiceNotificationChannelId() {
        // Initialising here ensures the channel with this id is registered before the caller
        // builds a notification on it.
        initIfNecessary();
        return MOBICALL_SERVICE_NOTIFICATION_CHANNEL_ID;
    }

    /** adds an alarm notification to the tray */
    public void notifyAlarm(MSGRecord msg) {
        initIfNecessary();

        MobiService mobiService = NReceiver.getMobiService();
        // FLAG_ACTIVITY_NEW_TASK below is required because the activity is started from the
        // application context rather than from an activity.
        Intent messageIntent = new Intent(NApplication.CONTEXT, RecordsActivity.class);
        messageIntent.putExtra(
                mobiService.getPackageName() + "." + NOTIFICATION_ID, msg.getNotificationID()
        );

        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The notification id doubles as the request code, so each alarm gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras when the same id is posted again,
        // and FLAG_IMMUTABLE is required on Android 12 and later. For id 42, the request code is
        // 42 and the tray entry is posted as 42, so a second alarm with id 42 replaces the first.
        PendingIntent messagePendingIntent = PendingIntent.getActivity(
                NApplication.CONTEXT, msg.getNotificationID(), messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        android.app.Notification notification = new NotificationCompat.Builder(
                NApplication.CONTEXT, ALARM_NOTIFICATION_CHANNEL_ID
        )
                .setContentTitle(msg.getTitle())
                .setContentText(msg.getMessage())
                .setSmallIcon(R.drawable.alert)
                .setChannelId(ALARM_NOTIFICATION_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(messagePendingIntent)
                .build();

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notify(msg.getNotificationID(), notification);

        L.i("Tray notification added for " + msg.getJobId());
    }

    public void notify(String title, String text, PendingIntent intent) {
        initIfNecessary();

        android.app.Notification notification = new NotificationCompat.Builder(
                NApplication.CONTEXT, ALARM_NOTIFICATION_CHANNEL_ID
        )
                .setContentTitle(title)
                .setContentText(text)
                .setChannelId(ALARM_NOTIFICATION_CHANNEL_ID)
                .setFullScreenIntent(intent, true)
                .setSmallIcon(R.drawable.icon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(android.R.drawable.ic_dialog_alert, "Fix", intent)
                .setTimeoutAfter(-1)
                .setAutoCancel(false)
                .build();

        // The fixed id 147 means each call replaces the previous entry instead of adding another.
        notify(147, notification);
    }

    private void initIfNecessary() {
        if (notificationManager != null) {
            return;
        }

        notificationManager = (NotificationManager) NApplication.CONTEXT.getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        // On Android 8 and later a notification is not shown unless its channel exists, so both
        // channels are created here. Re-creating a channel that already exists keeps its
        // importance, so changing IMPORTANCE_HIGH or IMPORTANCE_LOW here does not reach devices
        // that already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    ALARM_NOTIFICATION_CHANNEL_ID,
                    ALARM_NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );

            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel(
                    MOBICALL_SERVICE_NOTIFICATION_CHANNEL_ID,
                    MOBICALL_NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

    }

}
