package com.assaabloy.mobilekeys.api.ble;

public enum OpeningStatus {
    SUCCESS,
    REJECTED,
    READER_ANTI_PASSBACK,
    READER_FAILURE,
    TIMED_OUT,
    BUSY,
    BLUETOOTH_COMMUNICATION_FAILED
}
