package com.assaabloy.mobilekeys.api.internal.logging;

import android.content.Context;

/** The settings that ReflectiveLogger passes to the file logging engine. */
public final class LogConfig {

    private LogConfig() {}

    public static final class Builder {

        public Builder(Context context) {}

        public Builder withDefaults() {
            return this;
        }

        public LogConfig build() {
            return new LogConfig();
        }
    }
}
