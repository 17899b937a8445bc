package com.assaabloy.mobilekeys.api.filelogger

import android.util.Log
import com.assaabloy.mobilekeys.api.internal.events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Log4keysFactoryTest {

    private class Receiver : com.assaabloy.mobilekeys.api.EventReceiver {
        override fun onEvent(event: Any?) {}
    }

    @Test
    fun classThatTakesItsLoggerThroughReflectionCacheLoadsAndLogs() {
        val receiver = Receiver()
        EventBus.register(receiver, String::class.java)
        EventBus.unregister(receiver, String::class.java)
        assertEquals(listOf(Log.DEBUG, Log.DEBUG), ShadowLog.getLogsForTag("EventBus").map { it.type })
    }

    @Test
    fun oneLoggerPerNameThatFillsPlaceholdersAndLogsTrailingThrowable() {
        val logger = Log4keysFactory.getLogger(Log4keysFactoryTest::class.java)
        assertSame(logger, Log4keysFactory.getLogger(Log4keysFactoryTest::class.java.name))

        logger.warn("{} of {} left", 2, 3, IllegalStateException("gone"))
        val entry = ShadowLog.getLogsForTag("Log4keysFactoryTest").single()
        assertEquals(Log.WARN, entry.type)
        assertTrue(entry.msg.startsWith("2 of 3 left\njava.lang.IllegalStateException: gone"))
    }
}
