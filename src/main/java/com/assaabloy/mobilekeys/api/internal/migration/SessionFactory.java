/*
 * Declares how a KeyMigrator is built from a callback, an API client, an endpoint bundle, a
 * preference store, a queue of key identifiers to migrate, and a list of application properties;
 * every parameter and the result are marked non-null.
 */
package com.assaabloy.mobilekeys.api.internal.migration;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.commands.EndpointBundle;
import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient;
import com.assaabloy.mobilekeys.api.internal.cookies.KeyIdentifier;
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore;

import java.util.List;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

public interface SessionFactory {

    @NotNull KeyMigrator createSession(@NotNull MobileKeysCallback callback, @NotNull ApiClient apiClient, @NotNull EndpointBundle endpointBundle, @NotNull PreferenceStore preferenceStore, @NotNull Queue<KeyIdentifier> keysToMigrate, @NotNull List<? extends ApplicationProperty> otaKeysJourneyEntityList);
}
