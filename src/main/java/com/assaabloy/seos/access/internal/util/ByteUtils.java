package com.assaabloy.seos.access.internal.util;

public final class ByteUtils {

    private ByteUtils() {
    }

    /** Big-endian. */
    public static byte[] shortToByteArray(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
