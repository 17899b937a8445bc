/*
 * Callbacks for connection lifecycle events and errors.
 */
package com.assaabloy.mobilekeys.api.ble.connection;

public interface StateCallback {
    void onConnect();
    void onDisconnect();
    void onServicesDiscovered();
    void onError();
}
