package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * The two status bytes that end an APDU response.
 */
public final class StatusWord {

    public static final StatusWord NO_ERROR = new StatusWord(0x90, 0x00);
    public static final StatusWord WRONG_LENGTH = new StatusWord(0x67, 0x00);
    public static final StatusWord SECURITY_STATUS_NOT_SATISFIED = new StatusWord(0x69, 0x82);
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A, 0x82);
    public static final StatusWord UNKNOWN = new StatusWord(0x6F, 0x00);

    private final byte sw1;
    private final byte sw2;

    private StatusWord(int sw1, int sw2) {
        this.sw1 = (byte) sw1;
        this.sw2 = (byte) sw2;
    }

    /** The status word of the last two bytes. */
    public static StatusWord parse(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("A status word has two bytes");
        }
        return new StatusWord(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    public byte[] toBytes() {
        return new byte[] {sw1, sw2};
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatusWord && ((StatusWord) o).sw1 == sw1 && ((StatusWord) o).sw2 == sw2;
    }

    @Override
    public int hashCode() {
        return (sw1 << 8) | (sw2 & 0xFF);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
