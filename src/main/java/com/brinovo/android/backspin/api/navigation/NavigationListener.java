package com.brinovo.android.backspin.api.navigation;

import com.brinovo.android.backspin.navigation.task.NavigationFinishedListener;

/**
 * Told when a destination is reached and when the whole navigation has finished.
 */
public interface NavigationListener extends NavigationFinishedListener, DestinationReachedListener {
}
