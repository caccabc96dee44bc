/*
 * Stand-in for play-services-wearable's WearableListenerService (not served). The system binds the real one
 * when data items change; here the service joins the data layer (DataLayerFolder) while it is created and
 * gets every item change of either node in onDataChanged.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements DataApi.DataListener {
    @Override
    public void onCreate() {
        super.onCreate();
        DataLayerFolder.INSTANCE.register(this, this);
    }

    @Override
    public void onDestroy() {
        DataLayerFolder.INSTANCE.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
