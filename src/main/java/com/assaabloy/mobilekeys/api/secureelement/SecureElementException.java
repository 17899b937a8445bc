package com.assaabloy.mobilekeys.api.secureelement;

/**
 * The secure element refused or failed a request.
 */
public class SecureElementException extends RuntimeException {

    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
