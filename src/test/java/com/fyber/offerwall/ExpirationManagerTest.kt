/*
 * Checks that ExpirationManager creates no timer for an answer without a session timeout. It also
 * checks that a one-second timeout fires the listener's onExpired, clears the answer and drops the
 * timer from manager.timers.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExpirationManagerTest {
    /**
     * Builds a TMN auction answer stamped with the current time, so any timeout counts from the
     * moment of the call.
     */
    private fun answer(timeoutSeconds: Long?) = AuctionData.Tmn(TrackingUrls.NO_TRACKING, 1.0,
        AuctionData.AuctionAdType.TMN, emptyMap(), timeoutSeconds, System.currentTimeMillis())

    @Test
    fun anAnswerExpiresAfterItsSessionTimeout() {
        val manager = ExpirationManager(ScheduledThreadPoolExecutor(1), Utils.ClockHelper())
        assertNull(manager.getOrCreateTimer(answer(null)))

        val data = answer(1)
        val expired = CountDownLatch(1)
        manager.getOrCreateTimer(data)!!.addListener(object : ExpirableObjectWrapper.ExpirationListener {
            override fun onExpired() = expired.countDown()
            override fun onCancelled() {}
        })
        // Waits up to five seconds for the one-second expiry, so a timer that never fires fails
        // the test instead of hanging it.
        assertTrue(expired.await(5, TimeUnit.SECONDS))
        assertTrue(data.isCleared)
        // The short sleep leaves room for the timer's removal from the map, which nothing else
        // here waits on.
        Thread.sleep(100)
        assertEquals(0, manager.timers.size)
    }
}
