package com.assaabloy.mobilekeys.api.internal;

import android.content.Context;

import android.content.Intent;

import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.config.BleHandlerHolder;
import com.assaabloy.mobilekeys.api.ble.config.ScanForegroundService;
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.network.NetworkReaderController;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import standin.network.NetworkReaderStandIn;

/** Scanning for readers and card emulation, with the configurations given to MobileKeysApi.initialize. */
public final class ReaderConnectionControllerImpl implements ReaderConnectionController, ApduTransport {
    private final Context context;
    private final NfcConfiguration nfcParameters;
    private final ScanConfiguration scanConfiguration;

    public ReaderConnectionControllerImpl(Context context, NfcConfiguration nfcParameters, ScanConfiguration scanConfiguration) {
        this.context = context;
        this.nfcParameters = nfcParameters;
        this.scanConfiguration = scanConfiguration;
    }

    // Starts the BLE scan service, which ScanForegroundService.internalStopScanning disabled.
    @Override
    public void startScanning() {
        AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
        Intent intent = new Intent(context, BleScanService.class);
        BleHandlerHolder.getHandler().onIntentBroadcast("startScanning", intent);
        context.startService(intent);
    }

    // Stops the BLE scan service.
    @Override
    public void stopScanning() {
        ScanForegroundService.internalStopScanning(context);
    }

    // Records that NFC card emulation is enabled; the Bluetooth mode controller reads it (no HCE service is built).
    @Override
    public void enableHce() {
        NfcSupportHelper.setNfcHceEnabled(context, true);
    }

    // Network readers are opened through the backend, which only a stand-in plays here.
    @Override
    public NetworkReaderController networkReaderController() {
        return new NetworkReaderStandIn();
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
