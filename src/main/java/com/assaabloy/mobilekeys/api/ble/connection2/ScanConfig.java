/*
 * Read-only source of scan settings: mode, Bluetooth mode, RSSI sensitivity, timeouts, Android
 * scan settings and filter builder. It also provides lookup tables for lock service codes and
 * default vendor data.
 */
package com.assaabloy.mobilekeys.api.ble.connection2;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

public interface ScanConfig {

    public ScanMode scanMode();

    public BluetoothMode bluetoothMode();

    public RssiSensitivity rssiSensitivity();

    /**
     * Maps integer service codes to UuidPair values.
     */
    public Map<Integer, UuidPair> lockServiceCodeUuids();

    public SparseArray<byte[]> defaultAdvertisementVendorData();

    public long scanTimeout();

    public ScanSettings scanSettings();

    public long scanCleanupInterval();

    public ScanFilter.Builder scanFilterBuilder();
}
