package com.brinovo.android.backspin.api.user;

/**
 * A signed-in user of the backend, known by its token.
 */
public interface User {
    String getToken();
}
