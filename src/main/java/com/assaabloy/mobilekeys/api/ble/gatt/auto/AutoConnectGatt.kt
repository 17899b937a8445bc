/*
 * Opens the GATT connection with the five-argument connectGatt overload, which adds a PHY choice
 * to the transport one. It takes the auto-connect, transport and physical values from
 * connectionSettings(). MTU negotiation and connection priority requests come unchanged from
 * NegotiatingGatt through BaseGatt, because those methods are final there.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.auto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext.ConnectionMode
import com.assaabloy.mobilekeys.api.ble.gatt.BleEventListener
import com.assaabloy.mobilekeys.api.ble.gatt.GattCallbackLogger
import com.assaabloy.mobilekeys.api.ble.gatt.base.BaseGatt
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

class AutoConnectGatt(
    context: Context,
    taskScheduler: TaskScheduler,
    uuidPairs: Map<Int, UuidPair>,
    eventListener: BleEventListener,
    deviceContext: BleDeviceContext,
    mode: ConnectionMode
) : BaseGatt(context,
    taskScheduler,
    uuidPairs,
    eventListener,
    deviceContext,
    mode
) {
    override fun connectGatt(device: BluetoothDevice, callback: GattCallbackLogger): BluetoothGatt? {

        // This overload needs API 26. All three values are read from connectionSettings() each
        // time a connection is opened, so a settings change takes effect on the next connection.
        return device.connectGatt(appContext(), connectionSettings().autoConnect(), callback,
                connectionSettings().transportFlags(),
                connectionSettings().physicalFlags())
    }
}
