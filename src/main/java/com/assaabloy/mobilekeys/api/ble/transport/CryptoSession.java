/*
 * Encryption session contract; encrypt never returns null, while getKeyData may.
 */
package com.assaabloy.mobilekeys.api.ble.transport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CryptoSession {

    boolean isAuthenticated();

    @NotNull
    byte[] encrypt(@NotNull byte[] bytes);

    @Nullable
    byte[] getKeyData();


    boolean isReady();

    void close();
}
