package com.assaabloy.mobilekeys.api.analytics.delay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface ResultListener {
    void handleResult(@NotNull Function0<Unit> listener);

    void handleError(int code, @NotNull Function0<Unit> listener);

    void handleAlert(@NotNull Function0<Unit> event);
}
