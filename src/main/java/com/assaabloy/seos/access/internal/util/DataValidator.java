package com.assaabloy.seos.access.internal.util;

public final class DataValidator {

    private DataValidator() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void length(byte[] data, int min, int max, String name) {
        notNull(data, name);
        if (data.length < min || data.length > max) {
            throw new IllegalArgumentException(name + " length must be between " + min + " and " + max
                + ", was " + data.length);
        }
    }

    public static void length(byte[] data, int length, String name) {
        length(data, length, length, name);
    }

    public static void notNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }
}
