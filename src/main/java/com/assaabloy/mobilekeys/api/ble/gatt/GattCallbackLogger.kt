package com.assaabloy.mobilekeys.api.ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.assaabloy.mobilekeys.api.filelogger.Log4keysFactory
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

/**
 * Logs the GATT callbacks and hands each to the connection on its scheduler, so that a callback that
 * Android fires inside a GATT call does not run inside the code that made the call.
 */
class GattCallbackLogger(
    private val connection: BaseGattConnection,
    private val scheduler: TaskScheduler
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        logger.debug("Connection state {} (status {})", newState, status)
        scheduler.post { connection.onConnectionStateChange(gatt, status, newState) }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        logger.debug("MTU {} (status {})", mtu, status)
        scheduler.post { connection.onMtuChanged(gatt, mtu, status) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        logger.debug("Services discovered (status {})", status)
        scheduler.post { connection.onServicesDiscovered(gatt, status) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        logger.debug("Descriptor {} written (status {})", descriptor.uuid, status)
        scheduler.post { connection.onDescriptorWrite(gatt, status) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        logger.trace("Characteristic {} written (status {})", characteristic.uuid, status)
        scheduler.post { connection.onCharacteristicWrite(gatt, status) }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        logger.trace("Characteristic {} changed, {} bytes", characteristic.uuid, value.size)
        val copy = value.copyOf()
        scheduler.post { connection.onCharacteristicChanged(gatt, characteristic, copy) }
    }

    @Deprecated("Before API 33")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        @Suppress("DEPRECATION")
        onCharacteristicChanged(gatt, characteristic, characteristic.value ?: return)
    }

    private companion object {
        private val logger = Log4keysFactory.getLogger(GattCallbackLogger::class.java)
    }
}
