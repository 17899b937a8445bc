package com.assaabloy.mobilekeys.common.codec

import org.junit.Assert.assertEquals
import org.junit.Test
import java.security.MessageDigest
import java.util.Base64

class MapEncoderTest {

    @Test
    fun entriesAreDigestedInOrderWithSha256AndGivenAsBase64() {
        val entries = linkedMapOf("model" to "X1", "sdk" to 35)
        val digest = MessageDigest.getInstance("SHA-256").digest("model=X1sdk=35".toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(digest), encodeEntries(entries, EntryBytesFunction.instance))
    }
}
