package com.brinovo.android.backspin.common.model;

/**
 * An object that belongs to one scope (root venue) and has an id on the server.
 */
public interface Scoped {

    int getScopeId();

    void setScopeId(int scopeId);

    String getServerId();
}
