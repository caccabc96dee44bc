package com.brinovo.android.backspin.common.exception;

/**
 * Thrown when a part of the SDK that may be set up only once is set up again.
 */
public class AlreadyInitializedError extends Error {

    public AlreadyInitializedError(String what) {
        super(what + " is already initialized");
    }
}
