package com.assaabloy.mobilekeys.api.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScanConfigurationTest {

    private val configuration = ScanConfiguration.Builder(arrayOf<OpeningTrigger>(TapOpeningTrigger(RuntimeEnvironment.getApplication())), 1).build()

    @Test
    fun lockServiceCodesBecomeServiceUuidsCarryingTheCode() {
        configuration.setLockServiceCodes(0x12, 0xFFFFFF)
        val uuids = configuration.lockServiceCodeUuids()
        assertEquals(setOf(0x12, 0xFFFFFF), uuids.keys)
        assertEquals(0x12L, uuids.getValue(0x12).lockServiceUuid.leastSignificantBits and 0xFFFFFF)
        assertEquals(0xFFFFFFL, uuids.getValue(0xFFFFFF).readerServiceUuid.leastSignificantBits and 0xFFFFFF)
    }

    @Test
    fun lockServiceCodesOutOfRangeAreRefusedAndKeepTheOldOnes() {
        assertThrows(IllegalArgumentException::class.java) { configuration.setLockServiceCodes(0) }
        assertThrows(IllegalArgumentException::class.java) { configuration.setLockServiceCodes(0x1000000) }
        assertThrows(IllegalArgumentException::class.java) { configuration.setLockServiceCodes() }
        assertEquals(setOf(1), configuration.lockServiceCodeUuids().keys)
    }
}
