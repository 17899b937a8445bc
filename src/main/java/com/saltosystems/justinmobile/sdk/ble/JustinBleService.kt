package com.saltosystems.justinmobile.sdk.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.ble.toHex
import java.util.UUID
import org.slf4j.LoggerFactory

/**
 * Holds the GATT connection to a JustIN Mobile lock and tells the app what happens on it through broadcasts
 * within the app: connected, disconnected, services discovered, descriptor written, data written, and data
 * available (hex in [EXTRA_DATA]).
 */
class JustinBleService : Service() {
    private val log = LoggerFactory.getLogger(JustinBleService::class.java)
    private val binder = LocalBinder()
    private var adapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null

    inner class LocalBinder : Binder() {
        fun getService(): JustinBleService = this@JustinBleService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        close()
        return super.onUnbind(intent)
    }

    /** Initialises the Bluetooth adapter; false when the device has none. */
    fun initialize(): Boolean {
        adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        return adapter != null
    }

    fun connect(address: String): Boolean {
        val bluetoothAdapter = adapter ?: return false
        gatt?.close()
        gatt = runCatching { bluetoothAdapter.getRemoteDevice(address) }.getOrNull()
            ?.connectGatt(this, false, callback)
        log.debug("Connecting to $address: ${gatt != null}")
        return gatt != null
    }

    fun disconnect() {
        gatt?.disconnect()
    }

    /** Closes the GATT connection. */
    fun close() {
        gatt?.close()
        gatt = null
    }

    /** The JustIN Mobile services of the connected lock. */
    fun getGattServices(): List<BluetoothGattService>? = gatt?.services?.filter { it.uuid == SERVICE_UUID }

    /** Enables or disables indications of [characteristic] (its CCCD is written). */
    fun setCharacteristicIndication(characteristic: BluetoothGattCharacteristic?, enabled: Boolean): Boolean {
        val bluetoothGatt = gatt ?: return false
        if (characteristic == null || !bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) return false
        val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: return false
        descriptor.value = if (enabled) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        return bluetoothGatt.writeDescriptor(descriptor)
    }

    /** Writes the value set on [characteristic]. */
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic?): Boolean =
        characteristic != null && gatt?.writeCharacteristic(characteristic) == true

    /** Reads [characteristic]; the value comes as data available. */
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic?): Boolean =
        characteristic != null && gatt?.readCharacteristic(characteristic) == true

    private fun broadcast(action: String, data: ByteArray? = null) {
        val intent = Intent(action).setPackage(packageName)
        if (data != null) intent.putExtra(EXTRA_DATA, toHex(data))
        sendBroadcast(intent)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_SERVICES_DISCOVERED)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_WROTE_DESCRIPTOR)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_WRITE_FINISHED)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, value)
        }

        @Deprecated("Before API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            broadcast(ACTION_DATA_AVAILABLE, value)
        }

        @Deprecated("Before API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }
    }

    companion object {
        /** The JustIN Mobile GATT service and its characteristics: indicate/read, and write. */
        val SERVICE_UUID: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")
        val INDICATE_UUID: UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
        val WRITE_UUID: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        const val ACTION_GATT_CONNECTED = "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_GATT_WROTE_DESCRIPTOR = "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR"
        const val ACTION_DATA_AVAILABLE = "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE"
        const val ACTION_DATA_WRITE_FINISHED = "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED"
        const val EXTRA_DATA = "com.saltosystems.bluetooth.EXTRA_DATA"
    }
}
