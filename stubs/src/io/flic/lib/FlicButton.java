/*
 * Stand-in for the Flic button library (io.flic.lib): only the members the app calls. A button grabbed
 * from the Flic app; registerListenForBroadcast asks the Flic app to send this app the button's events
 * (FlicBroadcastReceiver.ACTION_EVENT) for the given event flags.
 */
package io.flic.lib;

import android.content.Context;
import android.content.Intent;

public class FlicButton {

    static final String ACTION_LISTEN = "io.flic.app.LISTEN_FOR_BROADCAST";

    private final Context context;
    private final String id;
    private final String name;

    FlicButton(Context context, String id, String name) {
        this.context = context;
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void registerListenForBroadcast(int flags) {
        Intent intent = new Intent(ACTION_LISTEN).setPackage(FlicManager.FLIC_APP)
                .putExtra(FlicBroadcastReceiver.EXTRA_BUTTON_ID, id)
                .putExtra("flags", flags)
                .putExtra("package", context.getPackageName());
        context.sendBroadcast(intent);
    }
}
