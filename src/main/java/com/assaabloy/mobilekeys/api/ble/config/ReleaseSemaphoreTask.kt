package com.assaabloy.mobilekeys.api.ble.config

import java.util.concurrent.Semaphore

// Releases the stopping controller's permit
class ReleaseSemaphoreTask(private val semaphore: Semaphore) : () -> Unit {
    override fun invoke() {
        semaphore.release()
    }
}

typealias ReleaseSemaphoreCallback = ReleaseSemaphoreTask

// Waits until every stopping controller released its permit, then runs the callback
class AcquireThenRunTask(
    private val semaphore: Semaphore,
    private val permits: Int,
    private val controller: BluetoothModeController,
    private val callback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        semaphore.acquire(permits)
        callback()
    }
}
