package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * The object identifier that names an ADF (one credential) in the Seos applet.
 */
public final class Oid {

    public static final SeosTag OID_TAG = new SeosTag(0x06);

    private final byte[] bytes;

    public Oid(byte[] bytes) {
        this.bytes = ArrayUtils.copy(bytes);
    }

    public byte[] toBytes() {
        return ArrayUtils.copy(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Oid && Arrays.equals(bytes, ((Oid) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexUtils.toHex(bytes);
    }
}
