/*
 * An EventScope that holds a fixed path string; its package-private constructor means only this
 * package can create one.
 */
package com.brinovo.android.backspin.subscriptions;

public final class EventScopeImpl implements EventScope
{
    private final String path;

    EventScopeImpl(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }
}
