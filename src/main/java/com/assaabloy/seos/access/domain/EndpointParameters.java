package com.assaabloy.seos.access.domain;

/**
 * The endpoint parameters object of the empty Seos, written by the TSM.
 */
public final class EndpointParameters extends SeosObjectBase {

    public EndpointParameters(SeosTag seosTag, byte[] data) {
        super(seosTag, data);
    }
}
