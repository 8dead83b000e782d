/*
 * Tests retry scheduling and ad closing in the auto-request code with real scheduled executors.
 * The first test puts a RetryTask straight into the controller's retryStates under placement 7,
 * then checks what retryRequest scheduled. The second test feeds show events to an
 * AutoRequestRestarter, then an activity change, then a resume.
 */
package com.fyber.offerwall

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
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
        // After about 300 ms of a 2000 ms backoff, roughly 1700 ms remain, and the 1000 ms bound
        // leaves room for a slow test thread. runs staying at 0 shows that the retry did not run
        // at once.
        assertTrue(task.retryFuture!!.getDelay(TimeUnit.MILLISECONDS) > 1000)

        val off = AutoRequestController(AtomicBoolean(false), exec)
        off.retryStates[7] = RetryTask(Runnable { runs.incrementAndGet() }, RetryTask.BackoffConfig(0, TimeUnit.SECONDS), exec)
        off.retryRequest(7, AdType.INTERSTITIAL)
        // With the flag false nothing is scheduled, even with a zero backoff, so retryFuture stays
        // null.
        assertEquals(null, off.retryStates[7]!!.retryFuture)
    }

    @Test
    fun aResumeAfterAnActivityChangeClosesEveryAutoRequestedAdOnDisplay() {
        // Runs each task at once, as if the executor's thread removed a closed ad mid-loop.
        val inline = object : ScheduledThreadPoolExecutor(1) { override fun execute(command: Runnable) = command.run() }
        val restarter = AutoRequestRestarter(AutoRequestController(AtomicBoolean(true), inline), inline)
        val displays = listOf(5, 6).map { id ->
            val placement = Placement(id, "i", AdType.INTERSTITIAL, listOf(AdUnit.DUMMY_AD_UNIT), false, false)
            AdDisplay.newBuilder().build().also {
                restarter.onEvent(AdEvents.AdShowEvent(ShowRequest(AdResponse(placement, AdUnit.DUMMY_AD_UNIT,
                    MediationRequest(AdType.INTERSTITIAL, id), 0L, 0L), 0L, null), it))
                // Marking each ad as displayed makes it one of the ads on display that the later
                // resume must close.
                it.adDisplayedListener.set(true)
            }
        }

        restarter.onActivityChanged(ContextReference(), Robolectric.buildActivity(Activity::class.java).get())
        // The resume, coming after onActivityChanged, is what closes them: every display's
        // closeListener future must then be done.
        restarter.onResume(RestartTimerCallbacks(500, "test"))
        assertTrue(displays.all { it.closeListener.isDone })
    }
}
