/*
 * Overrides only how the connection is opened. It passes the transport value from
 * connectionSettings() to the four-argument connectGatt overload and leaves the PHY choice to the
 * platform. Logging, MTU negotiation and connection priority requests are inherited unchanged from
 * NegotiatingGatt.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.base

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext.ConnectionMode
import com.assaabloy.mobilekeys.api.ble.gatt.BleEventListener
import com.assaabloy.mobilekeys.api.ble.gatt.GattCallbackLogger
import com.assaabloy.mobilekeys.api.ble.gatt.negotiate.NegotiatingGatt
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

/**
 * Connects to the device using the configured transport flags.
 */
open class BaseGatt(
        context: Context,
        taskScheduler: TaskScheduler,
        uuidPairs: Map<Int, UuidPair>,
        eventListener: BleEventListener,
        deviceContext: BleDeviceContext,
        mode: ConnectionMode) : NegotiatingGatt(context, taskScheduler, uuidPairs, eventListener, deviceContext, mode) {

    override fun connectGatt(device: BluetoothDevice, callback: GattCallbackLogger): BluetoothGatt? {
        // The transport overload needs API 23. Auto-connect decides whether Android connects
        // directly or waits for the device to come into range. A null result means the platform
        // did not start the connection.
        return device.connectGatt(appContext(), connectionSettings().autoConnect(), callback, connectionSettings().transportFlags())
    }
}
