package com.brinovo.android.backspin.api;

import com.brinovo.android.backspin.common.data.error.DataError;

/**
 * Told when the data of a root venue is loaded, or why it is not.
 */
public interface DataLoadedListener {

    void onSuccess();

    void onError(DataError error);
}
