package com.assaabloy.mobilekeys.api.analytics.impl.error;

import org.jetbrains.annotations.Nullable;

public final class ProcessingException extends Exception {
    public ProcessingException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
