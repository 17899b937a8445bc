package com.assaabloy.mobilekeys.api.ble.link.session

import android.Manifest
import android.os.Looper
import com.assaabloy.mobilekeys.api.ble.MainLooperScheduler
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.connection2.PeripheralDevice
import com.assaabloy.mobilekeys.api.ble.gatt.BleEventListener
import com.assaabloy.mobilekeys.api.ble.gatt.auto.AutoConnectGatt
import com.assaabloy.mobilekeys.api.ble.timer.LinkPacket
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext
import com.assaabloy.mobilekeys.api.ble.transport.BleMessageChannel
import com.assaabloy.mobilekeys.api.ble.transport.BleSessionFactory
import com.assaabloy.mobilekeys.api.ble.transport.BluetoothException
import com.assaabloy.mobilekeys.api.ble.transport.CryptoSession
import com.assaabloy.mobilekeys.api.ble.transport.SessionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.reader.BleReaderStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = ScanConfiguration.Builder(arrayOf<OpeningTrigger>(), 7).build()
    private val scheduler = MainLooperScheduler()
    private val door = BleReaderStandIn("00:11:22:33:44:55", "Door", 7)
    private val events = mutableListOf<String>()
    private var framesSent = 0
    private var framesReceived = 0
    private lateinit var gatt: AutoConnectGatt

    /** What BleScanController does with the session's reports. */
    private val channel = object : BleMessageChannel {
        override fun onTimeout(linkPacket: LinkPacket) {
            events += "timeout $linkPacket"
            gatt.endTransfer()
            gatt.disconnect()
        }
        override fun onSendingFragment(bytes: ByteArray) { framesSent++ }
        override fun onFragmentReceived(byteArray: ByteArray) { framesReceived++ }
        override fun onEotReceived(bytes: ByteArray) {
            events += "eot ${bytes.toList()}"
            gatt.endTransfer()
        }
    }
    private val listener = object : BleEventListener {
        override fun onConnected(peripheral: PeripheralDevice, connectionCode: Int) = true.also { events += "connected" }
        override fun onConnectionFailed(peripheral: PeripheralDevice?, state: SessionState) { events += "failed $state" }
        override fun onDisconnected(peripheral: PeripheralDevice?, state: SessionState) { events += "disconnected $state" }
        override fun onSessionStateChanged(state: SessionState) {}
    }

    /** The secure element's side: answers each APDU with its bytes reversed and 90 00. */
    private val secureElement = object : CryptoSession, SessionProvider {
        var open = false
        var busy = false
        override fun getSession() = this
        override fun getKeyData(): ByteArray? = if (busy) throw BluetoothException("busy") else null.also { open = true }
        override fun encrypt(bytes: ByteArray) = bytes.reversedArray() + byteArrayOf(0x90.toByte(), 0)
        override fun isAuthenticated() = false
        override fun isReady() = open
        override fun close() { open = false }
    }

    private val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x02, 0xA0.toByte(), 0x00)
    private val longCommand = ByteArray(50) { it.toByte() }
    private val answers = mutableListOf<List<Byte>>()
    private val reader = object : BleReaderStandIn.ApduResponder {
        private val commands = listOf(select, longCommand).iterator()
        override fun next(answer: ByteArray?): ByteArray? {
            answer?.let { answers += it.toList() }
            return if (commands.hasNext()) commands.next() else null
        }
        override fun status() = 1
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        door.acceptConnections(config)
    }

    private fun open(params: ReaderConnectionParams, uuids: ScanConfiguration = config) {
        gatt = AutoConnectGatt(app, scheduler, uuids.lockServiceCodeUuids(), listener, params, BleDeviceContext.ConnectionMode.BALANCED)
        val session = BleSessionFactory().createSession(params, channel, scheduler, secureElement)
        assertTrue(gatt.connect(PeripheralDevice(door.address, "Door", null), session))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun expectedAnswer(command: ByteArray) = (command.reversedArray() + byteArrayOf(0x90.toByte(), 0)).toList()

    @Test
    fun theReadersApdusAreAnsweredInFramesAndItsEotStatusDelivered() {
        door.responder = reader
        open(ReaderConnectionParams().apply { setNegotiateMtu(false) })

        assertEquals(listOf(expectedAnswer(select), expectedAnswer(longCommand)), answers)
        assertEquals(listOf("connected", "eot [1]", "disconnected DISCONNECTING"), events)
        // 20-byte frames: the select and EOT fit one, the long command takes three, its answer three
        assertEquals(5, framesReceived)
        assertEquals(4, framesSent)
        assertFalse(secureElement.open)
        assertFalse(gatt.isConnected())
    }

    @Test
    fun aNegotiatedMtuCarriesEachMessageInOneFrame() {
        door.responder = reader
        open(ReaderConnectionParams())

        assertEquals(listOf(expectedAnswer(select), expectedAnswer(longCommand)), answers)
        assertEquals(3, framesReceived)
        assertEquals(2, framesSent)
    }

    @Test
    fun aReaderThatSendsNothingTimesTheSessionOut() {
        open(ReaderConnectionParams())
        assertTrue(secureElement.open)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleSession.FIRST_COMMAND_TIMEOUT))

        assertEquals(listOf("connected", "timeout TIMER_D"), events)
        assertFalse(secureElement.open)
        assertFalse(gatt.isConnected())
    }

    @Test
    fun aSecureElementThatCannotOpenTheSessionFailsTheConnection() {
        door.responder = reader
        secureElement.busy = true
        open(ReaderConnectionParams())

        assertEquals(listOf("connected", "failed TRANSFERRING"), events)
        assertFalse(gatt.isConnected())
    }

    @Test
    fun aReaderWithoutTheServiceOfTheLockServiceCodeFailsTheConnection() {
        door.responder = reader
        open(ReaderConnectionParams(), ScanConfiguration.Builder(arrayOf<OpeningTrigger>(), 8).build())

        assertEquals(listOf("connected", "failed DISCOVERING_SERVICES"), events)
        assertFalse(gatt.isConnected())
    }
}
