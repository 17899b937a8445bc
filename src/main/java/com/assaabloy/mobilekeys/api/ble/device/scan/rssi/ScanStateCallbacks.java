/*
 * Callbacks for scan start, stop, pause and resume.
 */
package com.assaabloy.mobilekeys.api.ble.device.scan.rssi;

public interface ScanStateCallbacks {
    public void onScanStarted();
    public void onScanStopped();

    public void onScanPaused();

    public void onScanResumed();
}
