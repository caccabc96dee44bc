/*
 * Handles the dispatch alarm broadcast: it marks the alarm as no longer set, makes sure Logger is
 * initialized, then asks the shared AnalyticsDispatcher to upload the events it has stored.
 */
package com.brinovo.android.backspin.analytics.dispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinovo.android.backspin.common.log.Logger;

import dispatcher.AnalyticsDispatcher;

public class DispatchAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsDispatcher.getInstance(context).setAlarmSet(false);

        if (!Logger.isAlreadyInitialized()) {
            Logger.init();
        }

        Logger.Analytics.d("triggering event dispatcher");

        AnalyticsDispatcher.getInstance(context).uploadStoredEvents();
    }
}
