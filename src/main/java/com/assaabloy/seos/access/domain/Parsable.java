package com.assaabloy.seos.access.domain;

/**
 * Builds a Seos object of one kind from a TLV read from Seos.
 */
public interface Parsable<T> {

    boolean canParse(SeosTag parentTag, SeosTag tag, byte[] data);

    T parse(SeosTag parentTag, SeosTag tag, byte[] data);
}
