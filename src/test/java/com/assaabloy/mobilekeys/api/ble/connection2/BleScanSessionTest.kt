package com.assaabloy.mobilekeys.api.ble.connection2

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.assaabloy.mobilekeys.api.ble.MainLooperScheduler
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.scanner.session.BleScanSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.reader.BleReaderStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleScanSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = ScanConfiguration.Builder(arrayOf<OpeningTrigger>(), 7).build()
    private val events = mutableListOf<String>()
    private val listener = object : ScanResultListener {
        override fun onStart() { events += "started" }
        override fun onResult(result: PooledScanResult) { events += "${result.address} ${result.rssi}" }
        override fun onStop() { events += "stopped" }
    }
    private val session = BleScanSession(app, MainLooperScheduler(), listener, config)
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val door = BleReaderStandIn("00:11:22:33:44:55", "Door", 7)

    private fun callbacks() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun scansTheLeScannerAndHandsOnItsResultsUntilStopped() {
        adapter.enable()
        grant()
        session.registerReceiver()
        session.resetState()
        advance(0)
        assertEquals(listOf("started"), events)
        assertTrue(session.isScanning())

        door.advertise(config, callbacks(), -55)
        assertEquals("00:11:22:33:44:55 -55", events.last())

        session.stop()
        assertFalse(session.isScanning())
        assertTrue(callbacks().isEmpty())
    }

    @Test
    fun withoutPermissionItWaitsAndStartsOnceGranted() {
        adapter.enable()
        session.resetState()
        advance(0)
        assertTrue(events.isEmpty())
        assertTrue(callbacks().isEmpty())

        grant()
        advance(10000)
        assertEquals(listOf("started"), events)
        assertEquals(1, callbacks().size)
    }

    @Test
    fun theWatchdogRestartsAScanThatStopped() {
        adapter.enable()
        grant()
        session.resetState()
        advance(0)
        session.onStopInternal()
        assertFalse(session.isScanning())

        advance(60000)
        assertTrue(session.isScanning())
        assertEquals(1, callbacks().size)
    }
}
