package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants.AdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class AutoRequestControllerTest {
    @Test
    fun aFailedAutoRequestIsRetriedAfterTheBackoffNotAtOnceAndNotWhenAutoRequestIsOff() {
        val exec = ScheduledThreadPoolExecutor(1)
        val runs = AtomicInteger()
        val controller = AutoRequestController(AtomicBoolean(true), exec)
        val task = RetryTask(Runnable { runs.incrementAndGet() }, RetryTask.BackoffConfig(2, TimeUnit.SECONDS), exec)
        controller.retryStates[7] = task

        controller.retryRequest(7, AdType.INTERSTITIAL)
        Thread.sleep(300)
        assertEquals(0, runs.get())
        assertTrue(task.retryFuture!!.getDelay(TimeUnit.MILLISECONDS) > 1000)

        val off = AutoRequestController(AtomicBoolean(false), exec)
        off.retryStates[7] = RetryTask(Runnable { runs.incrementAndGet() }, RetryTask.BackoffConfig(0, TimeUnit.SECONDS), exec)
        off.retryRequest(7, AdType.INTERSTITIAL)
        assertEquals(null, off.retryStates[7]!!.retryFuture)
    }
}
