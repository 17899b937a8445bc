package com.assaabloy.seos.access.domain;

/**
 * The metadata object of an ADF, as the ADF list gives it.
 */
public final class Metadata extends SeosObjectBase {

    public Metadata(SeosTag seosTag, byte[] data) {
        super(seosTag, data);
    }
}
