package com.assaabloy.mobilekeys.api.secureelement;

/**
 * The connection to the secure element could not be used.
 */
public class SecureElementConnectionException extends SecureElementException {

    public SecureElementConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
