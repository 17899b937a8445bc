package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Opens a reader when the phone is held at it. */
public class TapOpeningTrigger extends OpeningTrigger {
    private final Context context;

    public TapOpeningTrigger(Context context) {
        this.context = context;
    }
}
