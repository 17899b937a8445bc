package com.assaabloy.mobilekeys.api.internal.events

import android.os.Looper
import com.assaabloy.mobilekeys.api.EventReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventBusTest {

    private open class Ping
    private class SubPing : Ping()

    private class Recorder : EventReceiver {
        val events = mutableListOf<Any?>()
        override fun onEvent(event: Any?) {
            events.add(event)
        }
    }

    private fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun deliversToReceiversOfTheEventsExactClassUntilUnregistered() {
        val bus = EventBus.getInstance(RuntimeEnvironment.getApplication())
        val receiver = Recorder()
        EventBus.register(receiver, Ping::class.java)
        val ping = Ping()
        bus.post(ping)
        bus.post(SubPing())
        assertEquals(emptyList<Any?>(), receiver.events)
        idleMainLooper()
        assertEquals(listOf<Any?>(ping), receiver.events)

        EventBus.unregister(receiver, Ping::class.java)
        bus.post(Ping())
        idleMainLooper()
        assertEquals(listOf<Any?>(ping), receiver.events)
    }
}
