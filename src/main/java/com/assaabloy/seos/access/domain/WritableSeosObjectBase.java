package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * A Seos object that can be written to Seos as one TLV.
 */
public abstract class WritableSeosObjectBase extends SeosObjectBase {

    private final boolean writeEmpty;
    private final AmrObjectPriority amrObjectPriority;

    public WritableSeosObjectBase(SeosTag seosTag, byte[] data, boolean writeEmpty,
                                  AmrObjectPriority amrObjectPriority) {
        super(seosTag, data);
        this.writeEmpty = writeEmpty;
        this.amrObjectPriority = amrObjectPriority;
    }

    public AmrObjectPriority amrObjectPriority() {
        return amrObjectPriority;
    }

    public boolean writeEmpty() {
        return writeEmpty;
    }

    public byte[] tlvEncode() {
        byte[] data = seosData();
        return new FluentOutputStream().write(seosTag().toBytes()).writeLength(data.length).write(data).toByteArray();
    }
}
