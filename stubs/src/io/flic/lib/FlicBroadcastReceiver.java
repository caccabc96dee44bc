/*
 * Stand-in for the Flic button library (io.flic.lib), which no registry serves: only the members the
 * app calls. Receives the Flic app's broadcasts: a credentials request, a button event (click kind in
 * EXTRA_EVENT: "single", "double" or "hold") or a removed button, and hands each to the subclass.
 */
package io.flic.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class FlicBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_REQUEST_CREDENTIALS = "io.flic.lib.REQUEST_APP_CREDENTIALS";
    public static final String ACTION_EVENT = "io.flic.lib.BUTTON_EVENT";
    public static final String ACTION_REMOVED = "io.flic.lib.BUTTON_REMOVED";
    public static final String EXTRA_BUTTON_ID = "buttonId";
    public static final String EXTRA_BUTTON_NAME = "buttonName";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_WAS_QUEUED = "wasQueued";
    public static final String EXTRA_TIME_DIFF = "timeDiff";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (FlicManager.appId == null || ACTION_REQUEST_CREDENTIALS.equals(action)) {
            onRequestAppCredentials(context);
        }
        FlicButton button = new FlicButton(context, intent.getStringExtra(EXTRA_BUTTON_ID), intent.getStringExtra(EXTRA_BUTTON_NAME));
        if (ACTION_EVENT.equals(action)) {
            String event = intent.getStringExtra(EXTRA_EVENT);
            onButtonSingleOrDoubleClickOrHold(context, button, intent.getBooleanExtra(EXTRA_WAS_QUEUED, false),
                    intent.getIntExtra(EXTRA_TIME_DIFF, 0), "single".equals(event), "double".equals(event), "hold".equals(event));
        } else if (ACTION_REMOVED.equals(action)) {
            onButtonRemoved(context, button);
        }
    }

    protected abstract void onRequestAppCredentials(Context context);

    public void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button, boolean wasQueued, int timeDiff,
                                                  boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
    }

    public void onButtonRemoved(Context context, FlicButton button) {
    }
}
