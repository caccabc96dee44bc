package com.brinovo.android.backspin.common.model.collection;

import com.brinovo.android.backspin.common.model.notification.NotificationConfig;

/**
 * The NotificationConfig models of a root scope with their modification stamp.
 */
public class NotificationConfigs extends RootScopeDataCollection<NotificationConfig> {
}
