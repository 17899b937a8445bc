package com.assaabloy.mobilekeys.api.ble;

public enum OpeningType {
    PROXIMITY,
    MOTION,
    SEAMLESS,
    APPLICATION_SPECIFIC
}
