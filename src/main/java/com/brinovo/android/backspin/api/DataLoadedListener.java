package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.common.data.error.DataError;

/**
 * Told on the main thread when a root venue's data is loaded, or why it could not be.
 */
public interface DataLoadedListener {
    void onSuccess();

    void onError(DataError error);
}
