package com.assaabloy.mobilekeys.common.tools;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static byte[] copy(byte[] data) {
        return data == null ? null : Arrays.copyOf(data, data.length);
    }
}
