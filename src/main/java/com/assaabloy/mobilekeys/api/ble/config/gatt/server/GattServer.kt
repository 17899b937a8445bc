package com.assaabloy.mobilekeys.api.ble.config.gatt.server

// The peripheral role's GATT server. Its server session (advertising the phone to readers) is not in the build,
// so the server never opens.
class GattServer {
    fun isAvailable(): Boolean = false
}
