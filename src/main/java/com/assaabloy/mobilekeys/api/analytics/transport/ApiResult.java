package com.assaabloy.mobilekeys.api.analytics.transport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApiResult {
    @NotNull
    public static final Companion companion = new Companion((byte) 0);
    public final int code;
    @Nullable
    public final String message;

    public ApiResult(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
