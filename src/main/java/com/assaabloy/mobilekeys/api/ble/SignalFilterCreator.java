package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/** Makes the RSSI filter of each new reader. */
public interface SignalFilterCreator {
    SignalFilter create();
}
