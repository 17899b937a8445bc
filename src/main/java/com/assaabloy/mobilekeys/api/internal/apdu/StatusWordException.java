package com.assaabloy.mobilekeys.api.internal.apdu;

import com.assaabloy.seos.access.apdu.StatusWord;

/** An APDU that could not be answered, with the status word that tells the reader why. */
public class StatusWordException extends RuntimeException {
    private final StatusWord statusWord;

    public StatusWordException(String message, StatusWord statusWord) {
        super(message);
        this.statusWord = statusWord;
    }

    public StatusWordException(String message, Throwable cause, StatusWord statusWord) {
        super(message, cause);
        this.statusWord = statusWord;
    }

    public StatusWord getStatusWord() {
        return statusWord;
    }
}
