package com.fyber.fairbid.ads

import com.fyber.fairbid.ads.mediation.MediationStartedListener

/** Told when the SDK's mediation has started or failed to start (and of each network's start). */
interface FairBidListener : MediationStartedListener {
    /**
     * Reports mediation as a whole. The outcome for each network comes through the inherited
     * MediationStartedListener calls.
     */
    fun mediationStarted()

    fun mediationFailedToStart(errorMessage: String, errorCode: Int)
}
