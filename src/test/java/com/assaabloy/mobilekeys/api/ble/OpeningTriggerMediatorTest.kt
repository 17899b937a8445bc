package com.assaabloy.mobilekeys.api.ble

import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.config.ReaderFactory
import com.assaabloy.mobilekeys.api.ble.config.ScanDecision
import com.assaabloy.mobilekeys.api.ble.connection2.PeripheralDevice
import com.assaabloy.mobilekeys.api.ble.connection2.PooledScanResult
import com.assaabloy.mobilekeys.api.ble.core.transport.session.params.BleConnectionParams
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.PeripheralListener
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.ScanStateCallbacks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.reader.BleReaderStandIn

@RunWith(RobolectricTestRunner::class)
class OpeningTriggerMediatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = ScanConfiguration.Builder(arrayOf<OpeningTrigger>(TapOpeningTrigger(app)), 7).build()
    private val mediator = config.rootOpeningTrigger
    private val quiet = object : PeripheralListener, ScanStateCallbacks {
        override fun onAdded(device: PeripheralDevice) {}
        override fun onUpdated(device: PeripheralDevice) {}
        override fun onRemoved(device: PeripheralDevice) {}
        override fun onScanStarted() {}
        override fun onScanStopped() {}
        override fun onScanPaused() {}
        override fun onScanResumed() {}
    }
    private val readers = ReaderFactory(config, MainLooperScheduler(), quiet, quiet, config.readerScanningParams.signalFilterCreator)

    /** The reader seen at [rssi], and what the triggers decide about it. */
    private fun decide(reader: BleReaderStandIn, rssi: Int): Pair<ScanDecision, OpeningType?> {
        val seen = readers.getOrAdd(PooledScanResult.obtain(reader.address, rssi, reader.scanRecord(config), SystemClock.elapsedRealtime()))
        val result = mediator.onScanReceivedInternal(app, seen)
        return result.decision() to result.action().openingType()
    }

    @Test
    fun tapOpensAReaderHeldAtItOncePerApproach() {
        val door = BleReaderStandIn("00:11:22:33:44:55", "Door", 7)
        assertEquals(ScanDecision.NONE to null, decide(door, -75))
        assertEquals(ScanDecision.BLE to OpeningType.PROXIMITY, decide(door, -40))
        // still held at it: no second opening
        assertEquals(ScanDecision.NONE to null, decide(door, -40))
        // taken away and brought back: a new approach
        assertEquals(ScanDecision.NONE to null, decide(door, -95))
        assertEquals(ScanDecision.NONE to null, decide(door, -95))
        assertEquals(ScanDecision.BLE to OpeningType.PROXIMITY, decide(door, -30))
    }

    @Test
    fun theTapThresholdIsTheOneTheReaderAdvertises() {
        val nearOnly = BleReaderStandIn("00:11:22:33:44:66", "Vault", 7, BleConnectionParams(0, -45, null))
        assertEquals(ScanDecision.NONE to null, decide(nearOnly, -50))
        assertEquals(ScanDecision.BLE to OpeningType.PROXIMITY, decide(nearOnly, -40))
    }

    @Test
    fun aReaderThatOpensOverTheNetworkIsGivenToTheNetworkWithBleFallback() {
        val trigger = TapOpeningTrigger(app)
        trigger.connectionMode = OpeningTrigger.ConnectionMode.NETWORK_WITH_BLE_FALLBACK
        val networked = ScanConfiguration.Builder(arrayOf<OpeningTrigger>(trigger), 7).build().rootOpeningTrigger
        val door = BleReaderStandIn("00:11:22:33:44:77", "Gate", 7,
            BleConnectionParams(BleConnectionParams.FLAG_NETWORK, -60, "gate-1"))
        val seen = readers.getOrAdd(PooledScanResult.obtain(door.address, -40, door.scanRecord(config), SystemClock.elapsedRealtime()))
        assertEquals(ScanDecision.NETWORK_WITH_FALLBACK, networked.onScanReceivedInternal(app, seen).decision())
    }
}
