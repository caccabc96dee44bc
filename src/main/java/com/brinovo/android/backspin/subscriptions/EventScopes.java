package com.brinovo.android.backspin.subscriptions;

/**
 * Builds scope paths: "*" for all objects, otherwise a type prefix, "~" and the id.
 */
public class EventScopes
{
    /**
     * Creates a scope object which listens to all available objects.
     *
     * @return A scope object for all available objects.
     */
    public static EventScope all()
    {
        return new EventScopeImpl("*");
    }

    /**
     * Creates a scope object which listens to the asset with
     * the given id.
     *
     * @param id The id of the asset this scope is supposed to listen to.
     * @return A scope object for an asset with the given id.
     */
    public static EventScope asset(String id)
    {
        // The id is appended as it is; a null id gives "asset~null".
        return new EventScopeImpl("asset~" + id);
    }

    /**
     * Creates a scope object which listens to the user with
     * the given id.
     *
     * @param id The id of the user this scope is supposed to listen to.
     * @return A scope object for a user with the given id.
     */
    public static EventScope user(String id)
    {
        return new EventScopeImpl("user~" + id);
    }
}
