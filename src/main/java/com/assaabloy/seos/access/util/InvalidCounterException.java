package com.assaabloy.seos.access.util;

/**
 * A cryptogram carried a valid MAC but another counter than the expected one.
 */
public class InvalidCounterException extends SeosException {

    private final short counter;

    public InvalidCounterException(short counter) {
        super("Unexpected counter: " + counter);
        this.counter = counter;
    }

    public short counter() {
        return counter;
    }
}
