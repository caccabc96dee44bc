package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.model.venue.RootVenue;

import java.util.List;

/**
 * Receives the root venues the backend offers after initialization, or why they could not be
 * loaded.
 */
public interface RootVenuesLoadedListener {
    void onRootVenuesLoaded(List<RootVenue> rootVenues);

    void onError(DataError error);
}
