package com.assaabloy.seos.access.domain;

/**
 * The number of a key within an ADF's keyset.
 */
public enum KeyNumber {
    KEY_0((byte) 0);

    private final byte number;

    KeyNumber(byte number) {
        this.number = number;
    }

    public byte number() {
        return number;
    }
}
