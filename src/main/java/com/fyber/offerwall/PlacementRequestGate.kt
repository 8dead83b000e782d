/*
 * Admits each placement id at most once for a preload request, keeping claimed ids in a
 * process-wide set.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

object PlacementRequestGate {
    val requestedPlacementIds = mutableSetOf<Int>()

    @Synchronized
    fun claimPlacementRequest(mediationRequest: MediationRequest, placement: Placement): Boolean {
        // Test-suite, auto and refresh requests never claim, nor do placements whose default ad
        // unit disallows preloading. The check and the add run under one lock.
        val shouldRequest =
            !mediationRequest.isTestSuiteRequest &&
            placement.defaultAdUnit.allowPreloading &&
            !mediationRequest.isAutoRequest &&
            !mediationRequest.isRefresh &&
            placement.id !in requestedPlacementIds

        if (shouldRequest) {
            requestedPlacementIds.add(placement.id)
        }

        return shouldRequest
    }
}
