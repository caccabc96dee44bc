package com.brinovo.android.backspin.api.user;

import android.support.annotation.NonNull;

/**
 * A user of the backend, known by a token.
 */
public interface User {

    @NonNull
    String getToken();
}
