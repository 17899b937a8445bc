package com.assaabloy.mobilekeys.api.ble

import android.os.Handler
import android.os.Looper
import com.assaabloy.mobilekeys.api.internal.dispatch.HandlerDispatcher

/** The project's dispatcher on Robolectric's main looper, where the test moves the clock. */
class MainLooperScheduler : HandlerDispatcher() {
    init {
        handler = Handler(Looper.getMainLooper())
    }
}
