package com.brinovo.android.backspin.notification.listener;

import com.brinovo.android.backspin.common.model.notification.Notification;

/**
 * Interface for notification callbacks
 * @deprecated Use {@link NotificationListener} instead
 */
@Deprecated
public interface OnNotificationListener {

	/**
	 * Is trigered as soon as an zone event or proximity event occured and a
	 * notification was sent
	 * 
	 * @param notification
	 *            the notification
	 */
	public void onNotification(final Notification notification);
}
