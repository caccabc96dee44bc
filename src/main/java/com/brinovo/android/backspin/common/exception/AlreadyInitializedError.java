package com.brinovo.android.backspin.common.exception;

public class AlreadyInitializedError extends Error {
    public AlreadyInitializedError(String what) {
        super(what + " is already initialized");
    }
}
