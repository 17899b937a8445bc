package app.ble

import android.bluetooth.BluetoothDevice

open class BleDeviceInfo(
    device: BluetoothDevice,
    private val deviceType: Int,
    private val connection: ConnectionState?
) {
    private val device: BluetoothDevice = device

    open fun getDeviceType(): Int = deviceType

    open fun getAddress(): String = device.address ?: ""

    open fun isConnected(): Boolean {
        return connection?.isConnected ?: false
    }

    open fun getName(): String = device.name ?: ""

    open fun isValid(): Boolean {
        if (!isConnected()) {
            return true
        }
        val c = connection
        if ((c!!.getState() != 1 && c.getState() != 2) || !c.session.isValid) {
            return false
        }
        return true
    }
}
