package com.assaabloy.mobilekeys.api.analytics.storage;

import com.assaabloy.mobilekeys.api.analytics.keys.AnalyticsBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public interface EventStore {
    @NotNull
    AnalyticsBundle getRecord(int id);

    void deleteEvents(@NotNull String[] ids);

    int insertEvent(@Nullable String name, @NotNull JSONObject payload);
}
