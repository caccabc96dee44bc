/*
 * Adapts a one-argument OnNotificationListener to the NotificationListener interface, so it can be
 * registered where the two-argument callback is expected.
 */
package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.common.model.notification.Notification;
import com.brinovo.android.backspin.notification.listener.NotificationListener;
import com.brinovo.android.backspin.notification.listener.NotificationTrigger;
import com.brinovo.android.backspin.notification.listener.OnNotificationListener;

public final class ApiNotificationListener implements NotificationListener {

    private OnNotificationListener oldListener;

    public ApiNotificationListener(OnNotificationListener oldListener) {
        this.oldListener = oldListener;
    }

    public OnNotificationListener getOldListener() {
        return oldListener;
    }

    @Override
    public void onNotification(Notification notification, NotificationTrigger notificationTrigger) {
        // The trigger argument is dropped. A null wrapped listener turns every notification into a
        // no-op.
        if(oldListener != null) {
            oldListener.onNotification(notification);
        }
    }
}
