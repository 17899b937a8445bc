package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.MobileKeysImpl;
import com.assaabloy.mobilekeys.api.internal.ReaderConnectionControllerImpl;

public final class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isInitialized() {
        return mobileKeys != null;
    }

    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        Context applicationContext = context.getApplicationContext();
        mobileKeys = new MobileKeysImpl(applicationContext, apiConfiguration);
        readerConnectionController = new ReaderConnectionControllerImpl(applicationContext, apiConfiguration.getNfcParameters(), scanConfiguration);
    }

    public synchronized MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
