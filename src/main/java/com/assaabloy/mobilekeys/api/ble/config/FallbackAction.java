package com.assaabloy.mobilekeys.api.ble.config;

/** Run when a reader is opened neither over the network nor over BLE. */
public interface FallbackAction {
    void run();
}
