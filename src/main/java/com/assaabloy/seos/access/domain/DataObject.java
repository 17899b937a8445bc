package com.assaabloy.seos.access.domain;

/**
 * A data object of an ADF that the library does not interpret.
 */
public final class DataObject extends SeosObjectBase {

    public DataObject(SeosTag seosTag, byte[] data) {
        super(seosTag, data);
    }
}
