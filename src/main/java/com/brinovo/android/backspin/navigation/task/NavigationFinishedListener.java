package com.brinovo.android.backspin.navigation.task;

/**
 * Interface to inform the listener about the state of an asynchronous
 * navigation calculation
 */
public interface NavigationFinishedListener {

	/**
	 * This method will be invoked if the navigation calculation is finished
	 */
	public void onNavigationFinished();
}
