/*
 * Receives scan start, each pooled result, and scan stop.
 */
package com.assaabloy.mobilekeys.api.ble.connection2;

public interface ScanResultListener {
    void onStart();
    void onResult(PooledScanResult pooledScanResult);
    void onStop();
}
