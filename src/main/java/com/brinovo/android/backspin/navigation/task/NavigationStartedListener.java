package com.brinovo.android.backspin.navigation.task;

/**
 * Interface to inform the listener about the start of an asynchronous
 * navigation calculation
 */
public interface NavigationStartedListener {

	/**
	 * This method will be invoked if the navigation calculation is started
	 */
	public void onNavigationStarted();
}
