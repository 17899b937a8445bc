package com.assaabloy.mobilekeys.api.analytics.impl.auth;

import com.assaabloy.mobilekeys.api.analytics.AuthorizationProvider;
import com.assaabloy.mobilekeys.api.analytics.AuthorizationResponse;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EmptyAuthorizationProvider implements AuthorizationProvider {
    @Override
    @Nullable
    public final Object requestAuthorization(@NotNull Continuation<? super AuthorizationResponse> continuation) {
        return null;
    }
}
