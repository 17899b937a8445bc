package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;

public interface ReaderConnectionController {
    void startScanning();

    void stopScanning();

    void enableHce();

    ScanConfiguration getScanConfiguration();

    NfcConfiguration getNfcParameters();
}
