package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.model.venue.RootVenue;

import java.util.List;

/**
 * Receives the root venues available to the app, or the error that kept them from loading.
 */
public interface RootVenuesLoadedListener {

    void onRootVenuesLoaded(List<RootVenue> rootVenues);

    void onError(DataError error);
}
