package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class AutoRequestController(
    private val globalAutoRequestEnabled: AtomicBoolean,
    val scheduledExecutor: ScheduledThreadPoolExecutor,
) : PauseSignal.PauseListener {

    var placementsHandler: PlacementsHandler? = null

    /**
     * Keyed by placement id. It is consulted only when the ad unit has no auto-request setting of
     * its own.
     */
    val placementAutoRequestOverrides = ConcurrentHashMap<Int, Boolean>()
    val retryStates = ConcurrentHashMap<Int, RetryTask>()

    fun retryRequest(placementId: Int, adType: Constants.AdType) {
        if (isAutoRequestEnabled(placementId, adType)) {
            // If the placement has no tracked retry task, nothing happens.
            retryStates[placementId]?.apply {
                if (isPaused) {
                    isPaused = false
                    backoff.reset()
                }

                // Skip only while a retry is due within 50 ms and still pending
                val shouldRequest =
                    isPaused || (retryFuture?.getDelay(TimeUnit.MILLISECONDS)?.let { delay -> delay > 50 } ?: false) || retryFuture?.isDone != false

                // Example: a retry due in 30 ms that is still pending is left alone. One due in
                // 200 ms, or already done, is replaced by one after the next backoff delay.
                if (shouldRequest) {
                    Logger.debug("AutoRequestController - Retrying request for $adType - $placementId...")
                    retryFuture?.cancel(false)
                    scheduleRetry()
                }
            }
        } else {
            Logger.debug("AutoRequestController - The placement $adType - $placementId is disabled for requesting")
        }

    }

    /**
     * @return true for banners; otherwise the ad unit's auto-request setting,
     * the placement-specific override or the global setting, in that order.
     */
    fun isAutoRequestEnabled(placementId: Int, adType: Constants.AdType) =
        if (adType == Constants.AdType.BANNER) {
            // Banners always auto-request, whatever the overrides or the global flag say.
            true
        } else {
            (placementsHandler?.getPlacementForId(placementId)?.defaultAdUnit?.requestSettings?.autoRequestEnabled)
                ?: placementAutoRequestOverrides[placementId] ?: globalAutoRequestEnabled.get()
        }

    /**
     * Pending retries are cancelled without interrupting ones already running. The task is marked
     * paused, so the next retryRequest resets its backoff first.
     */
    override fun onPause(pauseSignal: PauseSignal) {
        retryStates.forEach { (placementId, task) ->
            Logger.debug("AutoRequestController - Resetting retry interval for placement $placementId")
            task.isPaused = true
            task.retryFuture?.cancel(false)
        }
    }

    /**
     * Every tracked task restarts immediately with a fresh backoff.
     */
    override fun onResume(pauseSignal: PauseSignal) {
        retryStates.forEach { (placementId, task) ->
            Logger.debug("AutoRequestController - Resuming retry mechanism for placement $placementId")
            task.isPaused = false
            task.backoff.reset()
            task.retry()
        }
    }
}
