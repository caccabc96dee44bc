package com.brinovo.android.backspin.common.exception;

public class NotInitializedError extends Error {
    public NotInitializedError() {
        super("the SDK is not initialized");
    }
}
