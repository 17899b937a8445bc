package com.assaabloy.mobilekeys.api.ble;

public enum Movement {
    STATIC,
    TOWARDS,
    AWAY
}
