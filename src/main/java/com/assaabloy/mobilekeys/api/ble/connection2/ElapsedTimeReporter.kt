package com.assaabloy.mobilekeys.api.ble.connection2

import android.os.SystemClock
import com.assaabloy.mobilekeys.api.internal.dispatch.ResultCallback

/**
 * Ignore the result of the operation, but report the time when the operation completed,
 * as long as there are entries.
 */
internal class ElapsedTimeReporter<T>(private val entries: Map<String, T>,
                                      private val callback: (Any?) -> Any?) : ResultCallback<Unit?> {
    override fun onResult(result: Unit?) {
        // With no entries, the callback is never invoked.
        if (!entries.isEmpty()) {
            // Milliseconds since boot, including sleep, so wall-clock changes cannot shift the
            // reported time.
            callback.invoke(SystemClock.elapsedRealtime())
        }
    }
}
