package com.assaabloy.mobilekeys.api.ble.config;

/** How a scanned reader is opened: over BLE, over the network (with or without BLE fallback), or not at all. */
public enum ScanDecision {
    BLE,
    NETWORK_ONLY,
    NETWORK_WITH_FALLBACK,
    NONE
}
