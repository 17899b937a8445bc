package com.assaabloy.seos.access.internal.util;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** A copy of the array, or null for null. */
    public static byte[] copy(byte[] data) {
        return data == null ? null : Arrays.copyOf(data, data.length);
    }
}
