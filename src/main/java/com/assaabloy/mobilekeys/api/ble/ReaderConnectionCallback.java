package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.ble.config.ConnectionEvents;
import com.assaabloy.mobilekeys.api.internal.events.EventBus;

/** Hands the reader connection events (opened, closed with a result, failed) to the registered listener. */
public class ReaderConnectionCallback implements EventReceiver {
    private final Context context;
    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
        this.context = context;
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        this.listener = listener;
        EventBus.register(this, ConnectionEvents.class);
    }

    public void unregisterReceiver() {
        EventBus.unregister(this, ConnectionEvents.class);
        this.listener = null;
    }

    @Override
    public void onEvent(Object event) {
        ReaderConnectionListener current = listener;
        if (current != null && event instanceof ConnectionEvents) {
            ((ConnectionEvents) event).deliverTo(current);
        }
    }
}
