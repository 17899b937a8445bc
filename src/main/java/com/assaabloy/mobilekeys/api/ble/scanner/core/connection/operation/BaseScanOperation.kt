package com.assaabloy.mobilekeys.api.ble.scanner.core.connection.operation

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.connection2.BleConnectionManager
import com.assaabloy.mobilekeys.api.ble.connection2.PooledScanResult
import com.assaabloy.mobilekeys.api.ble.connection2.ScanConfig
import com.assaabloy.mobilekeys.api.ble.connection2.ScanResultListener
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

/**
 * The scan itself, on the adapter's BluetoothLeScanner: one filter per lock service UUID, each result handed on
 * as a PooledScanResult. isReady: the scan can run (adapter on, permissions); isActive: the scan is started.
 */
open class BaseScanOperation(
    context: Context,
    scheduler: TaskScheduler,
    listener: ScanResultListener,
    config: ScanConfig
) : BleConnectionManager(context, scheduler, listener, config) {

    @Volatile
    private var scanning = false
    private var leScanner: BluetoothLeScanner? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val bytes = result.scanRecord?.bytes ?: return
            setCallback(PooledScanResult.obtain(result.device.address, result.rssi, bytes, result.timestampNanos / 1000000))
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
        }
    }

    open fun createSettings(sdkVersion: Int): ScanSettings.Builder =
        ScanSettings.Builder().setScanMode(settings.scanSettings().scanMode)

    private fun createFilters(): List<ScanFilter> = settings.lockServiceCodeUuids().values.map {
        settings.scanFilterBuilder().setServiceUuid(ParcelUuid(it.lockServiceUuid)).build()
    }

    fun isScanning(): Boolean = scanning

    fun canRestart(): Boolean = !isSuspended() && isReady()

    fun restartScan() {
        onStopInternal()
        isActive()
    }

    override fun isReady(): Boolean =
        BleSupportHelper.isBleEnabled(context) && BleSupportHelper.hasBlePermission(context, settings.bluetoothMode())

    override fun isActive(): Boolean {
        if (!scanning) {
            val leScanner = getBluetoothAdapter()?.bluetoothLeScanner ?: return false
            leScanner.startScan(createFilters(), createSettings(Build.VERSION.SDK_INT).build(), scanCallback)
            this.leScanner = leScanner
            scanning = true
        }
        return scanning
    }

    override fun onStopInternal(): Boolean {
        val wasScanning = scanning
        scanning = false
        if (wasScanning && BleSupportHelper.isBleEnabled(context)) {
            leScanner?.stopScan(scanCallback)
        }
        return wasScanning
    }

    override fun onStopScanning() {}

    override fun onPause() {}

    override fun onScanStarted() {}

    override fun onScanStopped() {}

    override fun onScanPaused() {}

    override fun onScanResumed() {}
}
