package app.doorlock

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.internal.KeyIssuer
import com.assaabloy.seos.access.domain.Oid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.reader.BleReaderStandIn
import standin.reader.SeosReaderResponder

@RunWith(RobolectricTestRunner::class)
class OpenAssaAbloyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val android = ReaderSide(app)
    private val dart = DartSide(app)
    private val oid = byteArrayOf(0x2B, 0x06, 0, 0, 0x03, 0xE9.toByte())

    private val outcomes = mutableListOf<OpeningStatus>()
    private val statusWatcher = ReaderConnectionCallback(app)

    init {
        KeyIssuer.issue(oid, "1001|1")
        statusWatcher.registerReceiver(object : ReaderConnectionListener {
            override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) {}
            override fun onReaderConnectionClosed(reader: Reader, openingResult: OpeningResult) {
                outcomes += openingResult.openingStatus
            }
            override fun onReaderConnectionFailed(reader: Reader, openingType: OpeningType, openingStatus: OpeningStatus) {
                outcomes += openingStatus
            }
        })
    }

    @After
    fun stop() {
        statusWatcher.unregisterReceiver()
        dart.call("stop_assaabloy")
        android.runServices()
    }

    private fun callbacks() = dart.invoked.filter { it.first.startsWith("callback") }

    private fun door(expected: Oid, cardNumber: String) = BleReaderStandIn("00:11:22:33:44:55", "Door", 1).apply {
        responder = SeosReaderResponder(expected, cardNumber)
    }

    private fun open() {
        dart.call("open_assaabloy")
        android.runServices()
    }

    @Test
    fun aReaderThatAcceptsTheKeyOpensAndScanningStops() {
        open()
        android.holdAt(door(Oid(oid), "1001|1"), dart)
        assertEquals(listOf("callbackSuccess" to "SCAN_START", "callbackSuccess" to "SCAN"), callbacks())
        assertEquals(listOf(OpeningStatus.SUCCESS), outcomes)
        android.runServices()
        // the scan stops on the scan service's own thread
        val end = System.currentTimeMillis() + 2000
        while (android.isScanning() && System.currentTimeMillis() < end) Thread.sleep(5)
        assertFalse(android.isScanning())
    }

    @Test
    fun aReaderThatExpectsAnotherKeyFails() {
        open()
        android.holdAt(door(Oid(byteArrayOf(0x2B, 0x06, 0, 0, 0x03, 0xEA.toByte())), "1002|1"), dart)
        assertEquals(listOf("callbackSuccess" to "SCAN_START", "callbackFaliure" to "SCAN"), callbacks())
        assertEquals(listOf(OpeningStatus.REJECTED), outcomes)
    }
}
