package com.assaabloy.mobilekeys.api.ble.config

import android.os.Looper
import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.MainLooperScheduler
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.connection2.PeripheralDevice
import com.assaabloy.mobilekeys.api.ble.connection2.PooledScanResult
import com.assaabloy.mobilekeys.api.ble.core.transport.session.params.BleConnectionParams
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.PeripheralListener
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.ScanStateCallbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.reader.BleReaderStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReaderFactoryTest {
    private val config = ScanConfiguration.Builder(arrayOf<OpeningTrigger>(), 7).build()
    private val events = mutableListOf<String>()
    private val scheduler = MainLooperScheduler()
    private val listener = object : PeripheralListener {
        override fun onAdded(device: PeripheralDevice) { events += "added ${device.name}" }
        override fun onUpdated(device: PeripheralDevice) { events += "updated ${device.name}" }
        override fun onRemoved(device: PeripheralDevice) { events += "removed ${device.name}" }
    }
    private val callbacks = object : ScanStateCallbacks {
        override fun onScanStarted() { events += "in range" }
        override fun onScanStopped() { events += "privileged" }
        override fun onScanPaused() { events += "none in range" }
        override fun onScanResumed() { events += "no privileged" }
    }
    private val readers = ReaderFactory(config, scheduler, listener, callbacks, config.readerScanningParams.signalFilterCreator)

    private fun seen(reader: BleReaderStandIn, rssi: Int): Reader = readers.getOrAdd(
        PooledScanResult.obtain(reader.address, rssi, reader.scanRecord(config), SystemClock.elapsedRealtime()))

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun anAdvertisingReaderIsListedAndLeavesTheListWhenItFallsSilent() {
        val door = BleReaderStandIn("00:11:22:33:44:55", "Door", 7)
        readers.reset()
        val reader = seen(door, -50)
        assertEquals("Door", reader.name)
        assertEquals(-50, reader.rssi())
        assertEquals(listOf("in range", "no privileged", "added Door"), events)

        // still advertising after the timeout: it stays (the cleanup compares the last seen time)
        advance(3000)
        seen(door, -52)
        advance(2000)
        assertEquals(listOf("00:11:22:33:44:55"), readers.getEntries().map { it.address() })

        advance(4000)
        assertTrue(readers.getEntries().isEmpty())
        assertEquals(listOf("removed Door", "none in range"), events.takeLast(2))
    }

    @Test
    fun aPrivilegedAdvertiserIsCountedUntilItLeaves() {
        val privileged = BleReaderStandIn("00:11:22:33:44:66", "Gate", 7,
            BleConnectionParams(BleConnectionParams.FLAG_PRIVILEGED or BleConnectionParams.FLAG_NETWORK, -60, "gate-1"))
        readers.reset()
        val reader = seen(privileged, -70)
        assertTrue(reader.isNetworkSupported)
        assertEquals("gate-1", reader.networkAddress())
        assertEquals(listOf("in range", "privileged", "added Gate"), events)

        advance(6000)
        assertEquals(listOf("no privileged", "removed Gate", "none in range"), events.takeLast(3))
    }
}
