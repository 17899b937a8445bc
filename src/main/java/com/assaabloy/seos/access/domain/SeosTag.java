package com.assaabloy.seos.access.domain;

/**
 * A BER-TLV tag of one or two bytes (two when the first byte's low five bits are all set).
 */
public final class SeosTag {

    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    public byte[] toBytes() {
        if (tag > 0xFF) {
            return new byte[] {(byte) (tag >> 8), (byte) tag};
        }
        return new byte[] {(byte) tag};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeosTag && ((SeosTag) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return Integer.toHexString(tag).toUpperCase();
    }
}
