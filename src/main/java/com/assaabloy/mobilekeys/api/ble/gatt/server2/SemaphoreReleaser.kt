/*
 * Adapts a semaphore to a two-argument callback that ignores both arguments and releases one
 * permit on each call.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.server2

import android.bluetooth.BluetoothGattService
import java.util.concurrent.Semaphore

internal class SemaphoreReleaser(private val semaphore: Semaphore) : Function2<Number, BluetoothGattService, Unit> {
	override fun invoke(number: Number, service: BluetoothGattService) {
		semaphore.release()
	}
}
