package com.assaabloy.mobilekeys.api.ble;

/** The steps of a GATT connection to a reader, from connecting to closed. */
public enum SessionState {
    CONNECTING,
    REQUEST_CONNECTION_PRIORITY,
    REQUESTING_MTU_UPDATE,
    DISCOVERING_SERVICES,
    ENABLING_NOTIFICATIONS,
    TRANSFERRING,
    DISCONNECTING,
    CLOSED
}
