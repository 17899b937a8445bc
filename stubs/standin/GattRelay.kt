// Stand-in helper: how a stand-in device stands between Robolectric's GATT shadow and the phone's GATT callback.
package standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Passes the shadow's callbacks on to the phone's callback; a device overrides those it must see (what the
 * phone wrote, the descriptor it set).
 */
open class GattRelay(protected val appCallback: BluetoothGattCallback) : BluetoothGattCallback() {
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
        appCallback.onConnectionStateChange(g, status, newState)

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = appCallback.onMtuChanged(g, mtu, status)

    override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        appCallback.onDescriptorWrite(g, descriptor, status)

    override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
        appCallback.onCharacteristicRead(g, c, value, status)

    @Deprecated("Before API 33")
    override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
        @Suppress("DEPRECATION") appCallback.onCharacteristicRead(g, c, status)

    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
        appCallback.onCharacteristicWrite(g, c, status)

    companion object {
        /**
         * Takes the phone's [connected] GATT: offers [service], lets the phone turn on notifications of [notifying],
         * puts the relay that [relay] makes between shadow and phone, and reports the link up. Null when the phone
         * gave no callback.
         */
        fun accept(
            connected: BluetoothGatt,
            address: String,
            service: BluetoothGattService,
            notifying: BluetoothGattCharacteristic,
            relay: (BluetoothGattCallback) -> GattRelay,
        ): BluetoothGattCallback? {
            val shadow = Shadow.extract<ShadowBluetoothGatt>(connected)
            val appCallback = shadow.gattCallback ?: return null
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(notifying)
            shadow.setGattCallback(relay(appCallback))
            shadow.notifyConnection(address)
            return appCallback
        }
    }
}
