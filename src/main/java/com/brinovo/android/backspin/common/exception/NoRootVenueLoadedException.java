package com.brinovo.android.backspin.common.exception;

/**
 * Thrown when a call needs the data of a root venue and none is loaded yet.
 */
public class NoRootVenueLoadedException extends RuntimeException {

    public NoRootVenueLoadedException() {
        super("no root venue loaded");
    }
}
