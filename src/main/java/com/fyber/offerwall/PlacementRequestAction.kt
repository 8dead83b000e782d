/*
 * Runs one placement fetch as a callable action. For requests outside the test suite, and only
 * when auto-request is enabled for the placement and ad type, it makes sure a retry task is
 * registered in the scheduler's retryStates map under the placement id. An existing task is
 * reused, with its backoff reset if flagged, and otherwise a new task is created. It then prepares
 * the request against the manager's request context and connects the placement fetch to the
 * caller's fetchFuture through the manager's scheduled executor.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.TimeUnit

class PlacementRequestAction(
        private val request: MediationRequest,
        private val manager: MediationManager,
        private val adType: Constants.AdType,
        private val placementId: Int,
        private val fetchFuture: SettableFuture<AdResponse>
) : () -> Unit {
    override fun invoke() {
        // Test suite requests skip all retry bookkeeping and go straight to the fetch.
        if (!request.isTestSuiteRequest) {
            val startingDelayInSeconds = manager.getBackoffIntervals(adType)
            val autoRequestComponent = manager.autoRequestController
            val scheduledExecutor = manager.scheduledExecutor
            // The runnable is built on every call but is only used when a new retry task is
            // created below.
            val autoRequest = AutoRequestRunnable(adType, placementId, request, manager, autoRequestComponent, scheduledExecutor)
            val autoRequestScheduler: AutoRequestController = manager.autoRequestScheduler
            // Reuse the placement's retry task (resetting its backoff when flagged) or create a new one
            if (autoRequestScheduler.isAutoRequestEnabled(placementId, adType)) {
                var retryTask = autoRequestScheduler.retryStates[placementId]
                if (retryTask != null) {
                    if (retryTask.shouldReset) {
                        retryTask.shouldReset = false
                        retryTask.backoff.reset()
                    }
                } else {
                    // A placement's first retry task starts from the ad type's backoff interval,
                    // taken as seconds.
                    val config = RetryTask.BackoffConfig(
                        startingDelayInSeconds,
                        TimeUnit.SECONDS
                    )
                    retryTask = RetryTask(
                        autoRequest,
                        config,
                        autoRequestScheduler.scheduledExecutor
                    )
                }
                // This store matters for a newly created task; for an existing one it puts the
                // same instance back.
                autoRequestScheduler.retryStates[placementId] = retryTask
            }
        }
        val testingConfig = manager.prepareRequest(request, manager.requestContext)
        // The method does not wait here: the fetch result reaches the caller only through
        // fetchFuture.
        FutureUtils.forward(
            manager.fetchPlacement(manager.placementsHandler, placementId, adType, testingConfig),
            fetchFuture,
            manager.scheduledExecutor
        )
    }

}
