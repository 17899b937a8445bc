package com.assaabloy.mobilekeys.api.internal.dispatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LooperExecutorTest {

    private fun latchTask(latch: CountDownLatch) = Runnable { latch.countDown() }

    private fun await(latch: CountDownLatch) = assertTrue(latch.await(5, TimeUnit.SECONDS))

    // Runs a posted task and answers the thread it ran on.
    private fun threadOf(executor: LooperExecutor): Thread {
        var ranOn: Thread? = null
        val posted = CountDownLatch(1)
        executor.post { ranOn = Thread.currentThread(); posted.countDown() }
        await(posted)
        return ranOn!!
    }

    @Test
    fun runsPostedTaskOnItsThreadAndDelayedTaskOnceClockAdvances() {
        val executor = LooperExecutor.create("worker")
        assertEquals("worker", threadOf(executor).name)

        val delayed = CountDownLatch(1)
        executor.postDelayed(latchTask(delayed), 1000)
        assertFalse(delayed.await(200, TimeUnit.MILLISECONDS))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        await(delayed)
        executor.cancelAll()
    }

    @Test
    fun cancelOfOneTaskLeavesTheOthersAndTheExecutorRunning() {
        val executor: TaskScheduler = LooperExecutor.create("worker")
        val cancelled = CountDownLatch(1)
        val kept = CountDownLatch(1)
        val cancelledTask = latchTask(cancelled)
        executor.postDelayed(cancelledTask, 500)
        executor.postDelayed(latchTask(kept), 500)

        assertTrue(executor.cancel(cancelledTask))
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        await(kept)
        val later = CountDownLatch(1)
        assertTrue(executor.post(latchTask(later)))
        await(later)
        assertEquals(1, cancelled.count)
        (executor as LooperExecutor).cancelAll()
    }

    @Test
    fun cancelAllDropsQueuedTasksAndEndsTheThread() {
        val executor = LooperExecutor.create("worker")
        val thread = threadOf(executor)
        val queued = CountDownLatch(1)
        executor.postDelayed(latchTask(queued), 500)

        assertTrue(executor.cancelAll())
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertEquals(1, queued.count)
        assertTrue(executor.isCancelled())
        assertFalse(executor.post(latchTask(queued)))
    }
}
