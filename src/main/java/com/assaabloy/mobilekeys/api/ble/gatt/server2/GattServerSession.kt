package com.assaabloy.mobilekeys.api.ble.gatt.server2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.connection.DeviceInfo
import com.assaabloy.mobilekeys.api.ble.gatt.server.BleScanner2
import com.assaabloy.mobilekeys.api.ble.gatt.server.BleServerConfig
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

/**
 * The peripheral role's GATT server session on BleScanner2's start/stop tasks: the start task opens the GATT
 * server, finishing closes it. Notifying a characteristic depends on the platform level (CharacteristicNotifier).
 */
abstract class GattServerSession(
    dispatcher: TaskScheduler,
    context: Context,
    config: BleServerConfig,
    deviceInfo: DeviceInfo
) : BleScanner2(dispatcher, context, config, deviceInfo) {
    private var server: BluetoothGattServer? = null

    abstract fun notifyCharacteristic(
        server: BluetoothGattServer,
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        bArr: ByteArray
    ): Boolean

    override fun isBluetoothAvailable(): Boolean {
        if (server == null) {
            server = getBluetoothManager()?.openGattServer(getContext(), object : BluetoothGattServerCallback() {})
        }
        return server != null
    }

    override fun isScanning(): Boolean = server != null

    override fun onScanFinished() {
        server?.close()
        server = null
    }
}
