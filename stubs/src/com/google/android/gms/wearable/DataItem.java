/* Stand-in for play-services-wearable's DataItem (not served): a stored item, wear://NODE/PATH. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(String node, String path, DataMap dataMap) {
        this.uri = new Uri.Builder().scheme("wear").authority(node).path(path).build();
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
