/*
 * Supplies a non-null CryptoSession on request.
 */
package com.assaabloy.mobilekeys.api.ble.transport;

import org.jetbrains.annotations.NotNull;

public interface SessionProvider {
    @NotNull
    CryptoSession getSession();
}
