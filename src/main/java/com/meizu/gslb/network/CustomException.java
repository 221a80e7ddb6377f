/*
 * Signals a request failure that isn't an I/O error, with a message and, optionally, the
 * underlying cause.
 */
package com.meizu.gslb.network;

/**
 * Raised by the gslb layer when a request can't be sent for a reason other than I/O.
 */
public class CustomException extends Exception {
    public CustomException(String message) {
        super(message);
    }

    public CustomException(String message, Throwable cause) {
        super(message, cause);
    }
}
