package com.assaabloy.mobilekeys.api.ble.gatt.server

// What the peripheral role's GATT server session is configured with. Its sessions only hold it so far.
interface BleServerConfig
