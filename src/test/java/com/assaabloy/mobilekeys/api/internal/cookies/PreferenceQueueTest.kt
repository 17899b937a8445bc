package com.assaabloy.mobilekeys.api.internal.cookies

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceQueueTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun anInterruptedRequestIsReadBackAsItWasSavedAndTakenOnce() {
        val request = KeyIdentifier("http://127.0.0.1:1/tsm/v2/setup/acks/ake-1", "{\"commandStatus\":\"OK\"}", ApiClient.RequestMode.ACKNOWLEDGE)
        PreferenceQueue(context).add(request)

        val resumed = PreferenceQueue(context)
        assertEquals(1, resumed.size)
        assertEquals(request, resumed.poll())
        assertNull(PreferenceQueue(context).peek())
    }

    @Test
    fun theQueueHoldsOneRequest() {
        val queue = PreferenceQueue(context)
        queue.offer(KeyIdentifier("first", "1", ApiClient.RequestMode.REDEEM))
        assertEquals(false, queue.offer(KeyIdentifier("second", "2", ApiClient.RequestMode.ACKNOWLEDGE)))
        queue.clear()
        assertEquals(0, queue.size)
    }
}
