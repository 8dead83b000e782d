package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ScheduledExecutorService

/**
 * One auto-request of a placement, run by its retry task: while the placement auto-requests, it
 * makes a new request like [request] (a banner's goes on into its banner view).
 */
internal class AutoRequestRunnable(
    private val adType: Constants.AdType,
    private val placementId: Int,
    private val request: MediationRequest,
    private val manager: MediationManager,
    private val autoRequestController: AutoRequestController,
    private val scheduledExecutor: ScheduledExecutorService
) : Runnable {
    override fun run() {
        // The check runs when the task runs, not when it was scheduled, so turning auto-request
        // off stops a retry that is already queued.
        if (!autoRequestController.isAutoRequestEnabled(placementId, adType)) {
            Logger.debug("AutoRequestRunnable - auto-request is off for $adType - $placementId")
            return
        }
        // A new request is built from [request] and only that one is flagged, so [request] keeps
        // its own flag.
        val next = MediationRequest(request).apply { isAutoRequest = true }
        // Banners refresh into their existing view; every other ad type makes a fresh request.
        if (adType == Constants.AdType.BANNER) {
            manager.refreshBanner(next)
        } else {
            manager.request(next)
        }
    }
}
