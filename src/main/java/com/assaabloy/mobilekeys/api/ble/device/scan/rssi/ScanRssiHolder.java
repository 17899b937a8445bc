/*
 * Mutable RSSI state for one peripheral, written by PeripheralDevice.updateRssi. The public fields
 * are read and written directly, with no synchronization.
 */
package com.assaabloy.mobilekeys.api.ble.device.scan.rssi;

import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.ArrayDeque;
import java.util.Queue;

public final class ScanRssiHolder {
    /**
     * The 50 is an initial capacity, not a limit; PeripheralDevice trims the queue to 50 itself.
     */
    public final Queue<Long> timestamps = new ArrayDeque<>(50);
    public final SignalFilter filter;

    public int rssi;
    public int rawRssi;
    public long timestamp;

    public ScanRssiHolder() {
        this(new AmnesiacArmaSignalFilter(0.6, 2000));
    }

    public ScanRssiHolder(SignalFilter filter) {
        this.filter = filter;
        // Value reported before any reading arrives.
        this.rssi = -127;
    }
}
