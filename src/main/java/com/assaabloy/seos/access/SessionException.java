package com.assaabloy.seos.access;

import com.assaabloy.seos.access.util.SeosException;

/**
 * A Seos session could not be established: the selection or the authentication failed.
 */
public class SessionException extends SeosException {

    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
