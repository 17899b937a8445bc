package com.assaabloy.mobilekeys.api.analytics.delay;

import events.AnalyticsEvent;
import events.EventListener;

import org.jetbrains.annotations.NotNull;

public interface ResultListener {
    void handleResult(@NotNull EventListener listener);

    void handleError(int code, @NotNull EventListener listener);

    void handleAlert(@NotNull AnalyticsEvent event);
}
