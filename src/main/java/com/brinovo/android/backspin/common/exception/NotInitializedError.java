package com.brinovo.android.backspin.common.exception;

/**
 * Thrown when the SDK is used before BackspinSdk.init.
 */
public class NotInitializedError extends Error {

    public NotInitializedError() {
        super("the backspin SDK is not initialized");
    }
}
