/* Stand-in for play-services-wearable's PutDataMapRequest (not served): builds a DataMap item for a path. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();
    private boolean urgent;

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//"))
            throw new IllegalArgumentException("An item path must start with a single /: " + path);
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(path).build();
    }

    public PutDataMapRequest setUrgent() {
        urgent = true;
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        // Unlike the library, where this call serializes the DataMap into the request, this stub
        // hands over the same DataMap object, so later puts through getDataMap still change the
        // request.
        PutDataRequest request = new PutDataRequest(path, dataMap);
        if (urgent) request.setUrgent();
        return request;
    }
}
