package com.assaabloy.mobilekeys.api.ble

import android.os.Handler
import android.os.Looper
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

/** Runs the scheduled work on Robolectric's main looper, where the test moves the clock. */
class MainLooperScheduler : TaskScheduler {
    private val handler = Handler(Looper.getMainLooper())
    override fun post(runnable: Runnable) = handler.post(runnable)
    override fun postDelayed(runnable: Runnable, delay: Long) = handler.postDelayed(runnable, delay)
    override fun remove(runnable: Runnable) = true.also { handler.removeCallbacks(runnable) }
    override fun cancel(task: Runnable) = remove(task)
}
