package com.assaabloy.mobilekeys.api.ble.config

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.config.gatt.server.GattServer
import com.assaabloy.mobilekeys.api.ble.transport.BleSessionFactory
import com.assaabloy.mobilekeys.api.ble.transport.SessionProvider
import com.assaabloy.mobilekeys.api.internal.dispatch.LooperExecutor

// The peripheral role of BluetoothModeController (PERIPHERAL and DUAL modes): readers that scan for the phone open
// a session through its GATT server. Tap is available only while that server runs.
class BleConnectionManager(
    private val executor: LooperExecutor,
    private val gattServer: GattServer,
    private val sessionFactory: BleSessionFactory,
    private val sessionProvider: SessionProvider,
    private val lock: BluetoothModeController.ObjectHolder
) {
    private var started = false
    private var attempting = false
    private var callback: (() -> Unit)? = null

    fun start(context: Context, scanConfiguration: ScanConfiguration) {
        started = gattServer.isAvailable()
    }

    fun startAsync() {
        executor.post { attempting = started }
    }

    fun pause() {
        executor.post { attempting = false }
    }

    fun stop() {
        executor.post {
            attempting = false
            started = false
            callback?.invoke()
            callback = null
        }
    }

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
        stop()
    }

    fun isTapAvailable(): Boolean = started && gattServer.isAvailable()

    fun isStarted(): Boolean = started

    fun isAttempting(): Boolean = attempting
}
