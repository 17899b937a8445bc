/*
 * Hands out one cached BleConnection per connector type and has it connect to the given device.
 * The device's isConnected flag chooses the type: BluenetConnector when it is true,
 * LegacyConnector otherwise.
 */
package app.ble

import android.content.Context
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import java.util.concurrent.ConcurrentHashMap

object ConnectorFactory {

    val connectorCache = ConcurrentHashMap<ConnectorType, BleConnection>()

    enum class ConnectorType{
        LEGACY, BLUENET
    }

    /**
     * @return returns this actual connector or generates a new one if it does not exist
     */
    fun getConnector(
        context: Context,
        justinBleService: JustinBleService,
        justinBluetoothDevice: BluetoothDeviceInfo
    ): BleConnection {
        var connectorType: ConnectorType = ConnectorType.LEGACY
        val instance: BleConnection
        if(justinBluetoothDevice.isConnected){
            connectorType = ConnectorType.BLUENET
            instance = BluenetConnector(
                context,
                justinBleService,
                justinBluetoothDevice
            )
        } else {
            instance = LegacyConnector(
                context,
                justinBleService,
                justinBluetoothDevice
            )
        }
        // putIfAbsent keeps a connector already cached for this type and discards the new
        // instance, so the cached connector is reused and connects to the current device.
        connectorCache.putIfAbsent(connectorType, instance )
        connectorCache[connectorType]!!.connect(justinBluetoothDevice)
        return connectorCache[connectorType]!!
    }

}
