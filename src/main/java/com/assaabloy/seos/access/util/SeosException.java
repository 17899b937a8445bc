package com.assaabloy.seos.access.util;

/**
 * Unchecked failure of a Seos operation.
 */
public class SeosException extends RuntimeException {

    public SeosException(String message) {
        super(message);
    }

    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}
