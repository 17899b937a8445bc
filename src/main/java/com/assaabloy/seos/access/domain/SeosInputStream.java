package com.assaabloy.seos.access.domain;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads BER-TLV objects one after the other.
 */
public final class SeosInputStream {

    private final byte[] data;
    private int position;

    public SeosInputStream(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    /** The next object, or null at the end. */
    public SeosObject readObject() throws IOException {
        if (position >= data.length) {
            return null;
        }
        int tag = next();
        if ((tag & 0x1F) == 0x1F) {
            tag = (tag << 8) | next();
        }
        int length = next();
        if (length == 0x81) {
            length = next();
        } else if (length == 0x82) {
            length = (next() << 8) | next();
        } else if (length > 0x7F) {
            throw new IOException("Unsupported length byte " + length);
        }
        if (position + length > data.length) {
            throw new IOException("TLV value runs past the end");
        }
        final SeosTag seosTag = new SeosTag(tag);
        final byte[] value = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return new SeosObject() {
            @Override
            public SeosTag seosTag() {
                return seosTag;
            }

            @Override
            public byte[] seosData() {
                return Arrays.copyOf(value, value.length);
            }
        };
    }

    private int next() throws IOException {
        if (position >= data.length) {
            throw new IOException("TLV truncated");
        }
        return data[position++] & 0xFF;
    }
}
