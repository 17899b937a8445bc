package com.assaabloy.mobilekeys.api.analytics.storage;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public interface UsageStats {
    @NotNull
    String getSessionId();

    @NotNull
    Map<String, Long> getCounters();

    void removeCounter(@NotNull String key);

    void setCounter(@NotNull String key, long value);

    @NotNull
    JSONObject getSettings();

    void setSessionId(@NotNull String sessionId);

    void setSettings(@NotNull JSONObject settings);
}
