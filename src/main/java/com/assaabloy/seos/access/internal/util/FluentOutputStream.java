package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/**
 * Byte buffer with chained writes; writing null writes nothing.
 */
public final class FluentOutputStream {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte[] data) {
        if (data != null) {
            out.write(data, 0, data.length);
        }
        return this;
    }

    public FluentOutputStream write(byte b) {
        out.write(b);
        return this;
    }

    /** A BER length. */
    public FluentOutputStream writeLength(int length) {
        if (length < 0x80) {
            return write((byte) length);
        }
        if (length <= 0xFF) {
            return write((byte) 0x81).write((byte) length);
        }
        return write((byte) 0x82).writeLength(length, 2);
    }

    /** The length as a big-endian number of the given width in bytes. */
    public FluentOutputStream writeLength(int length, int width) {
        for (int i = width - 1; i >= 0; i--) {
            write((byte) (length >> (8 * i)));
        }
        return this;
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
