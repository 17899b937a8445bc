package com.assaabloy.mobilekeys.api.ble;

public enum RssiSensitivity {
    NORMAL(0);

    private final int value;

    RssiSensitivity(int value) {
        this.value = value;
    }

    /** Added to each filtered RSSI reading. */
    public int value() {
        return value;
    }
}
