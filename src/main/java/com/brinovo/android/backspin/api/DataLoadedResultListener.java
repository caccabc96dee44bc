package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.common.data.error.DataError;

/**
 * Receives loaded data, or the error that kept it from loading.
 */
public interface DataLoadedResultListener<T> {

    void onSuccess(T result);

    void onError(DataError error);
}
