package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Hands the reader connection events (opened, closed with a result, failed) to the registered listener. */
public class ReaderConnectionCallback {
    private final Context context;
    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
        this.context = context;
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        this.listener = listener;
    }

    public void unregisterReceiver() {
        this.listener = null;
    }
}
