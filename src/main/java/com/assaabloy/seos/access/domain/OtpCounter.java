package com.assaabloy.seos.access.domain;

/**
 * The HOTP counter of the ADF: the counter that the next one-time password is computed for.
 */
public final class OtpCounter {

    private final long counter;

    public OtpCounter(long counter) {
        this.counter = counter;
    }

    public long counter() {
        return counter;
    }
}
