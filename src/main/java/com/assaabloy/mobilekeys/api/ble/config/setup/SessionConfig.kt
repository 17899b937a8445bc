package com.assaabloy.mobilekeys.api.ble.config.setup

import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext

// The settings of the central role's reader sessions: a short opening asks for a high connection priority
class SessionConfig {
    fun connectionMode(): BleDeviceContext.ConnectionMode = BleDeviceContext.ConnectionMode.HIGH
}
