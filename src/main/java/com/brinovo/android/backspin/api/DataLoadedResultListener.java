package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.common.data.error.DataError;

/**
 * Receives the loaded objects, or why they could not be loaded.
 */
public interface DataLoadedResultListener<T> {
    void onSuccess(T result);

    void onError(DataError error);
}
