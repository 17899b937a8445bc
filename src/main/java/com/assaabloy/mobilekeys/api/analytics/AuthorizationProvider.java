package com.assaabloy.mobilekeys.api.analytics;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies an {@link AuthorizationResponse} through a suspending call.
 */
public interface AuthorizationProvider {
    @Nullable
    Object requestAuthorization(@NotNull Continuation<? super AuthorizationResponse> continuation);
}
