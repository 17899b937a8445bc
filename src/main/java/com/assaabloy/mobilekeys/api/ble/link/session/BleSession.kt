package com.assaabloy.mobilekeys.api.ble.link.session

import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.timer.LinkPacket
import com.assaabloy.mobilekeys.api.ble.timer.TimerScheduler
import com.assaabloy.mobilekeys.api.ble.transport.BleConnection
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext
import com.assaabloy.mobilekeys.api.ble.transport.BleMessageChannel
import com.assaabloy.mobilekeys.api.ble.transport.CryptoSession
import com.assaabloy.mobilekeys.api.ble.transport.SessionProvider
import com.assaabloy.mobilekeys.api.ble.transport.framing.CommandDecoder
import com.assaabloy.mobilekeys.api.ble.transport.framing.CommandEncoder
import com.assaabloy.mobilekeys.api.ble.transport.framing.FrameCodec
import com.assaabloy.mobilekeys.api.filelogger.Log4keysFactory
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

/**
 * The phone's end of a reader session over the GATT link: joins the reader's frames into commands, hands each
 * command APDU to the secure element session and sends its answer back in frames that fit the MTU, until the
 * reader ends the session with EOT. Timers bound the wait for each step; one that expires ends the session.
 */
class BleSession(
    private val channel: BleMessageChannel,
    private val frameCodec: FrameCodec,
    private val sessionProvider: SessionProvider,
    private val taskScheduler: TaskScheduler,
    @Suppress("UNUSED_PARAMETER") deviceContext: BleDeviceContext,
    private val encoder: CommandEncoder,
    private val decoder: CommandDecoder,
    private val timers: TimerScheduler
) : BleConnection, TimerScheduler.ExpiryListener<LinkPacket> {
    private val outgoing = ArrayDeque<ByteArray>()
    private var frameSize = FrameCodec.DEFAULT_FRAME_SIZE
    private var cryptoSession: CryptoSession? = null
    private var open = false

    override fun connect() {
        timers.initialize(taskScheduler, this, SESSION_TIMEOUT, FRAGMENT_TIMEOUT, RESPONSE_TIMEOUT, FIRST_COMMAND_TIMEOUT)
        val session = sessionProvider.session
        session.keyData
        cryptoSession = session
        open = true
        timers.startTimerE()
        timers.startTimerD()
    }

    override fun isPairedWith(device: Device): Boolean = false

    override fun disconnect() {
        close()
    }

    /** The ATT payload of a write or notification is the MTU less its three header bytes. */
    override fun setMtu(mtu: Int) {
        frameSize = mtu - 3
    }

    override fun readValue(): ByteArray? {
        val frame = outgoing.removeFirstOrNull() ?: return null
        channel.onSendingFragment(frame)
        return frame
    }

    override fun isReady(): Boolean = open

    override fun writeValue(data: ByteArray) {
        if (!open) {
            return
        }
        channel.onFragmentReceived(data)
        timers.cancelTimerD()
        timers.cancelTimerA()
        timers.cancelTimerB()
        val message = frameCodec.append(data)
        if (message == null) {
            timers.startTimerB()
            return
        }
        val command = decoder.decode(message)
        when (command.type()) {
            CommandEncoder.TYPE_APDU -> {
                val answer = cryptoSession!!.encrypt(command.payload())
                outgoing.addAll(frameCodec.fragment(encoder.encode(CommandEncoder.TYPE_APDU, answer), frameSize))
                timers.startTimerA()
            }
            CommandEncoder.TYPE_EOT -> {
                close()
                channel.onEotReceived(command.payload())
            }
            else -> logger.warn("Unknown command type {}", command.type())
        }
    }

    override fun fire(source: LinkPacket, timeoutMillis: Long) {
        if (!open) {
            return
        }
        logger.warn("Timer {} expired after {} ms", source.label, timeoutMillis)
        close()
        channel.onTimeout(source)
    }

    private fun close() {
        if (!open) {
            return
        }
        open = false
        timers.cancelAll()
        outgoing.clear()
        frameCodec.reset()
        cryptoSession?.close()
        cryptoSession = null
    }

    companion object {
        const val SESSION_TIMEOUT = 10_000L
        const val FRAGMENT_TIMEOUT = 2_000L
        const val RESPONSE_TIMEOUT = 5_000L
        const val FIRST_COMMAND_TIMEOUT = 3_000L

        private val logger = Log4keysFactory.getLogger(BleSession::class.java)
    }
}
