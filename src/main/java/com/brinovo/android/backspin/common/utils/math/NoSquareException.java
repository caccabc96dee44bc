package com.brinovo.android.backspin.common.utils.math;

/**
 * Thrown when an operation needs a square matrix.
 */
public class NoSquareException extends Exception {

    public NoSquareException(final String message) {
        super(message);
    }
}
