/*
 * An Error, not an Exception, so catch (Exception) blocks pass it by.
 */
package com.brinovo.android.backspin.assets.exception;

public class MissingUserTokenError extends Error {
    public MissingUserTokenError(String message) {
        super(message);
    }
}
