package com.assaabloy.seos.access.domain

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeosObjectsTest {

    private fun parse(bytes: ByteArray, parser: Parsable<*>): Any? {
        val tlv = SeosInputStream(bytes).readObject()
        check(parser.canParse(tlv.seosTag(), tlv.seosTag(), tlv.seosData()))
        return parser.parse(tlv.seosTag(), tlv.seosTag(), tlv.seosData())
    }

    @Test
    fun diversifierAndHotpEncodeAndParseBack() {
        val diversifier = Diversifier(byteArrayOf(1, 2, 3, 4, 5))
        val encoded = diversifier.tlvEncode()
        assertEquals("CF050102030405", encoded.joinToString("") { "%02X".format(it) })
        assertEquals(diversifier, parse(encoded, Diversifier.Parser()))

        val hotp = SeosHotp(7L, ByteArray(12) { it.toByte() })
        val hotpBytes = hotp.tlvEncode()
        assertEquals("DF4714", hotpBytes.copyOf(3).joinToString("") { "%02X".format(it) })
        assertEquals(hotp, parse(hotpBytes, SeosHotp.Parser()))
    }

    @Test
    fun hotpGivesRfc4226TestValues() {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec("12345678901234567890".toByteArray(), "HmacSHA1"))
        val expected = listOf("755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489")
        expected.forEachIndexed { counter, otp ->
            val hmac = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter.toLong()).array())
            assertEquals(otp, SeosHotp(hmac).format(6))
        }
        assertEquals("00000042", SeosHotp.asString(8, 42))
    }

    @Test
    fun objectsRejectWhatTheirModeOrSizeForbids() {
        assertThrows(IllegalArgumentException::class.java) { Diversifier(ByteArray(15)) }
        assertThrows(IllegalArgumentException::class.java) { SeosHotp(ByteArray(19)) }
        assertThrows(IllegalStateException::class.java) { SeosHotp(1L, byteArrayOf(1)).format(6) }
        assertThrows(IllegalStateException::class.java) { SeosHotp(ByteArray(20)).writeEmpty() }
    }
}
