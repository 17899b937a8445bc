package com.assaabloy.mobilekeys.api.ble.gatt

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.connection2.PeripheralDevice

/** What a GATT connection to a reader reports. */
interface BleEventListener {
    /** The link is up; false drops it. */
    fun onConnected(peripheral: PeripheralDevice, connectionCode: Int): Boolean

    /** The link could not be set up; [state] is the step that failed. */
    fun onConnectionFailed(peripheral: PeripheralDevice?, state: SessionState)

    /** The link that was set up went down; [state] is the step it was in. */
    fun onDisconnected(peripheral: PeripheralDevice?, state: SessionState)

    fun onSessionStateChanged(state: SessionState)
}
