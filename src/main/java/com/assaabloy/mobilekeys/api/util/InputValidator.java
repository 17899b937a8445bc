package com.assaabloy.mobilekeys.api.util;

import java.util.Collection;

public final class InputValidator {

    private InputValidator() {
    }

    public static void validateNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void validateNotEmpty(Collection<?> values, String message) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
