package com.assaabloy.mobilekeys.api.ble.transport.framing

import com.assaabloy.mobilekeys.api.ble.transport.BluetoothException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FramingTest {
    private val codec = FrameCodec()
    private val apdu = ByteArray(42) { it.toByte() }

    @Test
    fun aMessageCutIntoFramesIsJoinedAndReadBack() {
        val frames = codec.fragment(CommandEncoder().encode(CommandEncoder.TYPE_APDU, apdu), 20)

        assertEquals(listOf(0x80, 0x81, 0x02), frames.map { it[0].toInt() and 0xFF })
        assertEquals(listOf(20, 20, 8), frames.map { it.size })
        assertNull(codec.append(frames[0]))
        assertNull(codec.append(frames[1]))
        val command = CommandDecoder().decode(codec.append(frames[2]))
        assertEquals(CommandEncoder.TYPE_APDU, command.type())
        assertArrayEquals(apdu, command.payload())
    }

    @Test
    fun aFrameOutOfSequenceIsRefusedAndTheNextMessageStartsAfresh() {
        val frames = codec.fragment(CommandEncoder().encode(CommandEncoder.TYPE_APDU, apdu), 20)
        codec.append(frames[0])

        assertThrows(BluetoothException::class.java) { codec.append(frames[2]) }
        val eot = codec.fragment(CommandEncoder().encode(CommandEncoder.TYPE_EOT, byteArrayOf(1)), 20).single()
        assertArrayEquals(byteArrayOf(CommandEncoder.TYPE_EOT.toByte(), 0, 1, 1), codec.append(eot))
    }

    @Test
    fun aMessageWhoseLengthDoesNotMatchItsHeaderIsRefused() {
        val message = CommandEncoder().encode(CommandEncoder.TYPE_APDU, apdu)

        assertThrows(BluetoothException::class.java) { CommandDecoder().decode(message.copyOf(message.size - 1)) }
    }
}
