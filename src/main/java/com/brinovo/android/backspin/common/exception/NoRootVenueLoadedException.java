package com.brinovo.android.backspin.common.exception;

public class NoRootVenueLoadedException extends RuntimeException {
    public NoRootVenueLoadedException() {
        super("no root venue is loaded");
    }
}
