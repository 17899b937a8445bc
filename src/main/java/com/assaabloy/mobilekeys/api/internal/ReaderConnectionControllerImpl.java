package com.assaabloy.mobilekeys.api.internal;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;

/** Scanning for readers and card emulation, with the configurations given to MobileKeysApi.initialize. */
public final class ReaderConnectionControllerImpl implements ReaderConnectionController {
    private final Context context;
    private final NfcConfiguration nfcParameters;
    private final ScanConfiguration scanConfiguration;

    public ReaderConnectionControllerImpl(Context context, NfcConfiguration nfcParameters, ScanConfiguration scanConfiguration) {
        this.context = context;
        this.nfcParameters = nfcParameters;
        this.scanConfiguration = scanConfiguration;
    }

    // Starts the BLE scan service.
    @Override
    public void startScanning() {
        throw MobileKeysImpl.notInBuild("scanning");
    }

    // Stops the BLE scan service.
    @Override
    public void stopScanning() {
        throw MobileKeysImpl.notInBuild("scanning");
    }

    // Enables the NFC card emulation service.
    @Override
    public void enableHce() {
        throw MobileKeysImpl.notInBuild("card emulation");
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    @Override
    public NfcConfiguration getNfcParameters() {
        return nfcParameters;
    }
}
