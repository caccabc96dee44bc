/*
 * An Error rather than an Exception, so catch (Exception) blocks do not catch it.
 */
package com.brinovo.android.backspin.navigation.exception;

public class InvalidNavigationError extends Error {
    public InvalidNavigationError(String message) {
        super(message);
    }
}
