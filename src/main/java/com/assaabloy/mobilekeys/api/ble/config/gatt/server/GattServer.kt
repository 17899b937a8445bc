package com.assaabloy.mobilekeys.api.ble.config.gatt.server

// The peripheral role's GATT server. Its server session (gatt.server2.GattServerSession, CharacteristicNotifier)
// is not joined to it: nothing in the tree gives the session its DeviceInfo and BleServerConfig, so the server
// never opens.
class GattServer {
    fun isAvailable(): Boolean = false
}
