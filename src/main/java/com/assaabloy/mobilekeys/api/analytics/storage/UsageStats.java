package com.assaabloy.mobilekeys.api.analytics.storage;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public interface UsageStats {
    @NotNull
    String getDeviceId();

    @NotNull
    Map<String, Long> getCounters();

    void removeCounter(@NotNull String key);

    void setCounter(@NotNull String key, long value);

    @NotNull
    JSONObject getSettings();

    void removeSetting(@NotNull String key);

    void setSettings(@NotNull JSONObject settings);
}
