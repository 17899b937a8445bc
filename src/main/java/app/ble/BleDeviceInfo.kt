/*
 * Wraps a BluetoothDevice with a path-loss value and an optional connection, and falls back to
 * empty strings for a missing address or name.
 */
package app.ble

import android.bluetooth.BluetoothDevice

open class BleDeviceInfo(
    device: BluetoothDevice,
    val pathLoss: Int,
    private val connection: ConnectionState?
) {
    private val device: BluetoothDevice = device

    open val address: String get() = device.address ?: ""

    open val isConnected: Boolean get() {
        return connection?.isConnected ?: false
    }

    open val name: String get() = device.name ?: ""

    open fun isValid(): Boolean {
        if (!isConnected) {
            return true
        }
        val c = connection
        // Connected entries are valid only in state 1 or 2 with a valid session; the !! holds
        // because isConnected is true only when connection is non-null.
        if ((c!!.getState() != 1 && c.getState() != 2) || !c.session.isValid) {
            return false
        }
        return true
    }
}
