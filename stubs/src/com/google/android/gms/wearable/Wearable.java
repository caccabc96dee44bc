/*
 * Stand-in for play-services-wearable's Wearable (not served): the API key for GoogleApiClient.Builder.addApi
 * (play-services-base's real GoogleApiClient connects it) and the data layer, DataLayerFolder.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<>("Wearable.API", new DataLayerFolder.LinkBuilder(), DataLayerFolder.LINK_KEY);

    public static final DataApi DataApi = DataLayerFolder.INSTANCE;

    private Wearable() {
    }
}
