package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;

public class ReaderScanningParams {
    /** How often readers no longer seen are removed, in ms. */
    private static final long SCAN_CLEANUP_INTERVAL = 1000L;
    /** How long a reader stays listed after its last advertisement, in ms. */
    private static final long SCAN_TIMEOUT = 4000L;

    public long getScanCleanupInterval() {
        return SCAN_CLEANUP_INTERVAL;
    }

    public long getScanTimeout() {
        return SCAN_TIMEOUT;
    }

    public ScanSettings getScanSettings() {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    public ScanFilter.Builder getScanFilterBuilder() {
        return new ScanFilter.Builder();
    }

    /** Each reader's RSSI filter: a moving average that starts over after 2 s without a reading. */
    public SignalFilterCreator getSignalFilterCreator() {
        return () -> new AmnesiacArmaSignalFilter(0.6, 2000);
    }
}
