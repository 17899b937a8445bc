package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.config.ScanForegroundService;

/** The SDK's scan service: ReaderConnectionController.startScanning starts it, stopScanning stops it. */
public class BleScanService extends ScanForegroundService {
}
