package com.assaabloy.mobilekeys.api.ble.config

import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class OpeningResponseTest {

    @Test
    fun statusByteMapsToOpeningStatusAndRestIsPayload() {
        val expected = mapOf(
            1 to OpeningStatus.SUCCESS,
            2 to OpeningStatus.REJECTED,
            3 to OpeningStatus.READER_ANTI_PASSBACK,
            4 to OpeningStatus.TIMED_OUT,
            6 to OpeningStatus.TIMED_OUT,
            7 to OpeningStatus.READER_FAILURE
        )
        for ((code, status) in expected) {
            val response = OpeningResponse(byteArrayOf(code.toByte(), 9, 8))
            assertEquals(status, response.status)
            assertArrayEquals(byteArrayOf(9, 8), response.responsePayload)
        }
    }

    @Test
    fun emptyResponseIsReaderFailureWithoutPayload() {
        val response = OpeningResponse(null)
        assertEquals((-1).toByte(), response.statusCode)
        assertEquals(OpeningStatus.READER_FAILURE, response.status)
        assertEquals(0, OpeningResponse(byteArrayOf(1)).responsePayload.size)
    }
}
