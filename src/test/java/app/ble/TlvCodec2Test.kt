package app.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TlvCodec2Test {
    private val codec = TlvCodec2()

    @Test
    fun longLengthsAndHighTagsKeepTheirLeadingBytes() {
        val encoded = codec.encodeTlv(Tlv(1, ByteArray(0x105)))
        assertArrayEquals(byteArrayOf(0xC1.toByte(), 0x82.toByte(), 0x01, 0x05), encoded.copyOf(4))
        assertEquals(0x105, codec.decodeTlvs(encoded).single().getValueLength())

        val highTag = codec.decodeTlvs(codec.encodeTlv(Tlv(200, byteArrayOf(7)))).single()
        assertEquals(200L, highTag.getTag())
        assertArrayEquals(byteArrayOf(7), highTag.getValue())
    }
}
