package com.assaabloy.mobilekeys.api.analytics.tracker;

import com.assaabloy.mobilekeys.api.analytics.impl.error.ProcessingException;
import com.assaabloy.mobilekeys.api.analytics.transport.ApiResult;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ServiceConnector {
    @NotNull
    ApiResult request(@NotNull String endpoint, @NotNull String payload, @NotNull Map<String, String> headers)
            throws ProcessingException;
}
