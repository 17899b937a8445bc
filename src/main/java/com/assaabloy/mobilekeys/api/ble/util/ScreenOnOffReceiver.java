package com.assaabloy.mobilekeys.api.ble.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Tells its listener when the screen goes off or on. */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    private final ScreenOnOffListener listener;
    private final Context context;
    private boolean registered;

    public ScreenOnOffReceiver(ScreenOnOffListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void unRegister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenOn();
        }
    }

    public interface ScreenOnOffListener {
        void onScreenOff();

        void onScreenOn();
    }
}
